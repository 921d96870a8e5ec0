/*
 * Exercises the app's content providers through the application's ContentResolver, as the app's
 * screens would. The settings and call-settings tests check single-row tables: an update changes
 * the one row, a value outside its column rule changes nothing, and delete is refused. The history
 * tests check newest-first order, masking of restricted numbers, unique dates and trimming to 30
 * rows per call direction. The other tests check that deleting a record also deletes its file, and
 * that local contacts opened directly share their data with the resolver. The helpers call, record
 * and contact build the rows to insert.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import jp.co.brarara.callcontroller.Configurations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The five content providers through a ContentResolver, over the SQLCipher stand-in (android's
 * SQLite underneath) and the in-memory key store stand-in for the database password.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    @Test
    public void settingsKeepTheirOneRow() {
        Uri uri = SettingContentProvider.CLIENT_URI;
        ContentValues values = new ContentValues();
        values.put(SettingContentProvider.DC_SPECIAL_NUMBER, "184");
        // With no selection, the update reaches the table's single row and reports exactly 1.
        assertEquals(1, mResolver.update(uri, values, null, null));
        // CHECK( KEY_PUSH = 0 OR KEY_PUSH = 1 ) rejects the row, and update reports 0.
        values = new ContentValues();
        values.put(SettingContentProvider.KEY_PUSH, 2);
        assertEquals(0, mResolver.update(uri, values, null, null));
        // The provider refuses to delete its one row and reports -1 rather than 0.
        assertEquals(-1, mResolver.delete(uri, null, null));

        try (Cursor cursor = mResolver.query(uri, new String[] { SettingContentProvider.DC_SPECIAL_NUMBER,
                SettingContentProvider.DC_EXTENTIONAL_NUM_MIN_LENGTH, SettingContentProvider.KEY_PUSH }, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("184", cursor.getString(0));
            // The rejected update left the other columns at their defaults: a minimum length of 3
            // and push off.
            assertEquals(3, cursor.getInt(1));
            assertEquals(0, cursor.getInt(2));
        }
    }

    @Test
    public void callSettingsKeepTheirOneUpgradedRow() {
        // The same single-row rules, for the call controller's configuration, addressed by raw
        // column names.
        Uri uri = Configurations.CALLCONTROLLER_URI;
        ContentValues values = new ContentValues();
        values.put("SipUser", "alice");
        assertEquals(1, mResolver.update(uri, values, null, null));
        values = new ContentValues();
        values.put("IsNgn", 2);
        // A value of 2 for IsNgn is rejected just like KEY_PUSH above, so the row keeps the value
        // it had.
        assertEquals(0, mResolver.update(uri, values, null, null));
        assertEquals(-1, mResolver.delete(uri, null, null));

        // PrivatePolicyServerURL is added by the version 3 upgrade step, which a new database runs too.
        try (Cursor cursor = mResolver.query(uri, new String[] { "SipUser", "SipServerPort", "PrivatePolicyServerURL" },
                null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("alice", cursor.getString(0));
            // Port 5060, the usual SIP port, is the default for a row that has not been set.
            assertEquals(5060, cursor.getInt(1));
            assertEquals("https://mobile-server.example/mobile/gdpr", cursor.getString(2));
        }
    }

    @Test
    public void historyRowsComeNewestFirstWithHiddenNumbersMasked() {
        Uri uri = HistoryContentProvider.CONTENT_URI;
        // insert returns the table URI itself, not a URI with a row id appended, so the test
        // compares against uri.
        assertEquals(uri, mResolver.insert(uri, call(1000, 1, "0311112222", 1)));
        // Presentation 3 (restricted) shows as "-1" and hides the cached name.
        assertEquals(uri, mResolver.insert(uri, call(2000, 2, "0333334444", 3)));
        // DATE is UNIQUE.
        assertNull(mResolver.insert(uri, call(2000, 3, "0355556666", 1)));

        // No sort order is given, yet the rows come newest first: the row dated 2000 comes before
        // the one dated 1000.
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("-1", cursor.getString(cursor.getColumnIndex(HistoryContentProvider.NUMBER)));
            assertNull(cursor.getString(cursor.getColumnIndex(HistoryContentProvider.CACHED_NAME)));
            cursor.moveToNext();
            assertEquals("0311112222", cursor.getString(cursor.getColumnIndex(HistoryContentProvider.NUMBER)));
            assertEquals("name", cursor.getString(cursor.getColumnIndex(HistoryContentProvider.CACHED_NAME)));
        }

        ContentValues seen = new ContentValues();
        seen.put(HistoryContentProvider.NEW, 0);
        // Updates and deletes use date as their key, because the unique constraint makes each date
        // pick out one row.
        assertEquals(1, mResolver.update(uri, seen, "date = ?", new String[] { "1000" }));
        assertEquals(1, mResolver.delete(uri, "date = ?", new String[] { "2000" }));
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1000, cursor.getLong(cursor.getColumnIndex(HistoryContentProvider.DATE)));
            assertEquals(0, cursor.getInt(cursor.getColumnIndex(HistoryContentProvider.NEW)));
        }
    }

    @Test
    public void historyQueryKeepsTheNewest30RowsOfTheQueriedDirection() {
        Uri uri = HistoryContentProvider.CONTENT_URI;
        // Five incoming rows (type 1) dated 1 to 5, then 35 outgoing rows (type 2) dated 101 to
        // 135.
        for (int i = 1; i <= 5; i++) {
            mResolver.insert(uri, call(i, 1, "03" + i, 1));
        }
        for (int i = 1; i <= 35; i++) {
            mResolver.insert(uri, call(100 + i, 2, "06" + i, 1));
        }

        // The history pane's outgoing list: the 30th row (date 106) stays, the 5 outgoing rows before it go.
        try (Cursor cursor = mResolver.query(uri, null, "type = 2", null, null)) {
            // Newest first, 30 rows cover dates 135 down to 106, so the last row is 106. The
            // remaining 35 − 30 = 5 outgoing rows, dated 101 to 105, are removed by this query.
            assertEquals(30, cursor.getCount());
            cursor.moveToLast();
            assertEquals(106, cursor.getLong(cursor.getColumnIndex(HistoryContentProvider.DATE)));
        }
        // The trimmed rows are gone, and the provider returns a null cursor rather than an empty
        // one when nothing matches.
        assertNull(mResolver.query(uri, null, "type = 2 and date < 106", null, null));
        // The older incoming rows are untouched.
        try (Cursor cursor = mResolver.query(uri, null, "type != 2", null, null)) {
            // Trimming applies only to the queried direction, so all five incoming rows survive
            // even though they are older.
            assertEquals(5, cursor.getCount());
        }
    }

    @Test
    public void recordsGoTogetherWithTheirFiles() throws Exception {
        Uri uri = RecordContentProvider.CONTENT_URI;
        File first = new File(mContext.getFilesDir(), "first.wav");
        File second = new File(mContext.getFilesDir(), "second.wav");
        // Both files must exist before the insert, so the test can later see which one the delete
        // removed.
        assertTrue(first.createNewFile() && second.createNewFile());
        assertEquals(uri, mResolver.insert(uri, record(1000, "0311112222", first)));
        assertEquals(uri, mResolver.insert(uri, record(2000, "0333334444", second)));

        ContentValues read = new ContentValues();
        read.put(RecordContentProvider.NEW, RecordContentProvider.READ);
        assertEquals(1, mResolver.update(uri, read, "date = ?", new String[] { "1000" }));
        // Deleting a record row also deletes the file named in its FILE_PATH; the row left in
        // place keeps its file.
        assertEquals(1, mResolver.delete(uri, "date = ?", new String[] { "2000" }));
        assertFalse(second.exists());
        assertTrue(first.exists());

        try (Cursor cursor = mResolver.query(uri, null, null, null, RecordContentProvider.DEFAULT_SORT_ORDER)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("0311112222", cursor.getString(cursor.getColumnIndex(RecordContentProvider.NUMBER)));
            assertEquals(RecordContentProvider.READ, cursor.getInt(cursor.getColumnIndex(RecordContentProvider.NEW)));
        }
    }

    @Test
    public void localContactsOpenedAsThePanesDoServeTheResolver() {
        // The panes open the shared database with new LocalContactsContentProvider(context).onCreate().
        assertTrue(new LocalContactsContentProvider(mContext).onCreate());
        Uri uri = LocalContactsContentProvider.CONTENT_URI;
        assertEquals(uri, mResolver.insert(uri, contact("Alice", "0311112222")));
        assertEquals(uri, mResolver.insert(uri, contact("Bob", "0333334444")));

        ContentValues values = new ContentValues();
        values.put(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER, "0355556666");
        String byName = LocalContactsContentProvider.COLUMN_NAME + " = ?";
        // A name selection picks out one contact for the update and the delete, because the two
        // names differ.
        assertEquals(1, mResolver.update(uri, values, byName, new String[] { "Alice" }));
        assertEquals(1, mResolver.delete(uri, byName, new String[] { "Bob" }));

        try (Cursor cursor = mResolver.query(uri, null, null, null, LocalContactsContentProvider.COLUMN_NAME)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("0355556666",
                    cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER)));
        }
    }

    /**
     * Builds one audio history row; the cached name "name" is what the unmasked row shows when
     * read back. NEW is 1, so the row counts as unseen until an update clears it.
     */
    private static ContentValues call(long date, int type, String number, int presentation) {
        ContentValues values = new ContentValues();
        values.put(HistoryContentProvider.DATE, date);
        values.put(HistoryContentProvider.TYPE, type);
        values.put(HistoryContentProvider.MEDIA_TYPE, HistoryContentProvider.AUDIO);
        values.put(HistoryContentProvider.NUMBER, number);
        values.put(HistoryContentProvider.NUMBER_PRESENTATION, presentation);
        values.put(HistoryContentProvider.CACHED_NAME, "name");
        values.put(HistoryContentProvider.DURATION, "60");
        values.put(HistoryContentProvider.NEW, 1);
        return values;
    }

    /**
     * Builds an unread record row that points to its file, so that deleting the row can also
     * remove the file.
     */
    private static ContentValues record(long date, String number, File file) {
        ContentValues values = new ContentValues();
        values.put(RecordContentProvider.NUMBER, number);
        values.put(RecordContentProvider.NEW, RecordContentProvider.UNREAD);
        values.put(RecordContentProvider.TYPE, RecordContentProvider.RECORD);
        values.put(RecordContentProvider.DATE, date);
        values.put(RecordContentProvider.DURATION, 10);
        values.put(RecordContentProvider.FILE_PATH, file.getPath());
        return values;
    }

    /**
     * Builds a contact row with only a name and a telephone number.
     */
    private static ContentValues contact(String name, String telephone) {
        ContentValues values = new ContentValues();
        values.put(LocalContactsContentProvider.COLUMN_NAME, name);
        values.put(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER, telephone);
        return values;
    }
}
