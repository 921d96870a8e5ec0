/*
 * Serves the contacts authority on the test device from an in-memory SQLite database that onCreate
 * creates. install must register the provider before the static helpers add and group can write
 * through a resolver. Inserts go to the table named by the URI's first path segment, except that
 * data goes to data_rows: reads of data use a view that joins each data row to its contact, and
 * the view takes no inserts. Queries with one path segment read that table or view directly, and
 * the phone_lookup path matches phone rows by number. update and delete change nothing and report
 * 0.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's own contacts provider (authority com.android.contacts), which Robolectric's device
 * lacks: contacts, their data rows (phones, e-mails, organisation, group membership), groups, and
 * the phone lookup. A run fills it through a ContentResolver as the phone's contacts app would.
 */
public class DeviceContacts extends ContentProvider {

    private SQLiteDatabase mDb;

    /** Registers the provider on the device for this test. */
    public static void install() {
        // Registers the class under the contacts authority, so calls through any resolver on the
        // device reach this provider.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** A contact with its data rows, each given as mimetype, data1, data2 (type); returns its id. */
    public static long add(ContentResolver resolver, String name, String... rows) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put("sort_key", name);
        // The id is parsed from the returned URI, which ends with the new contact's row id.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        // rows are read in triples of mimetype, data1 and data2; for example, six strings give two
        // data rows for the contact.
        for (int i = 0; i < rows.length; i += 3) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.CONTACT_ID, id);
            data.put(ContactsContract.Data.MIMETYPE, rows[i]);
            data.put(ContactsContract.Data.DATA1, rows[i + 1]);
            data.put(ContactsContract.Data.DATA2, rows[i + 2]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        }
        return id;
    }

    /** A group of an account; deleted or system groups as the phone keeps them too. Returns its id. */
    public static long group(ContentResolver resolver, String title, int deleted, String systemId) {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        // Every group belongs to the same account name; systemId may be null for a group that is
        // not a system group.
        group.put(ContactsContract.Groups.ACCOUNT_NAME, "user@example.com");
        group.put(ContactsContract.Groups.DELETED, deleted);
        group.put(ContactsContract.Groups.SYSTEM_ID, systemId);
        return ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, group));
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that lives only in memory, so the data lasts only as long
        // as this provider does.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT,"
                + " lookup TEXT, photo_id INTEGER)");
        mDb.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
                + " account_type TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, system_id TEXT)");
        // The view puts the contact's display name, sort key, photo id and lookup key on every
        // data row, so queries on data can read those contact columns.
        mDb.execSQL("CREATE VIEW data AS SELECT data_rows.*, display_name, sort_key, photo_id, lookup FROM data_rows"
                + " JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // A phone_lookup URI has the number as its second path segment.
        if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
            // As the phone's provider: the lookup takes no selection, and numbers match as phone numbers.
            List<String> ids = new ArrayList<>();
            try (Cursor phones = mDb.query("data", new String[] { "contact_id", "data1" }, "mimetype = ?",
                    new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null, null, null)) {
                while (phones.moveToNext()) {
                    // PhoneNumberUtils.compare matches numbers as phone numbers rather than exact
                    // strings, so two formats of the same number can match.
                    if (PhoneNumberUtils.compare(phones.getString(1), path.get(1))) {
                        ids.add(phones.getString(0));
                    }
                }
            }
            // Builds one placeholder for each matching id. With no match the clause becomes "_id
            // IN ()", which SQLite accepts and which matches no rows. A contact with two matching
            // numbers still comes back once.
            return mDb.query("contacts", projection, "_id IN (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?"))
                    + ")", ids.toArray(new String[0]), null, null, null);
        }
        // Paths of any other depth, such as a contact id after contacts, get a null cursor.
        if (path.size() != 1) {
            return null;
        }
        return mDb.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        // The new row id is appended to the caller's URI; if the insert fails,
        // SQLiteDatabase.insert returns -1 and that value is appended.
        return ContentUris.withAppendedId(uri, mDb.insert(table.equals("data") ? "data_rows" : table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
