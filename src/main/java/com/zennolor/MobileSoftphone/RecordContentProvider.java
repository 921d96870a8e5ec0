/*
 * Stores call recording entries in one SQLite table and serves them through the ContentProvider
 * interface. Every operation takes its table name from the first path segment of the URI, so
 * CONTENT_URI resolves to RecordTable. onCreate opens the database through the nested
 * RecordDatabaseHelper, which creates the schema and migrates a version 1 table to version 2.
 * Deleting rows also deletes the recording files whose paths those rows hold. Failures are logged
 * and reported as null, -1 or 0 instead of being thrown to the caller.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;

import jp.co.brarara.callcontroller.Configurations;

public class RecordContentProvider extends ContentProvider {
    static final String _ID = "_id";
    static final String NUMBER = "number";
    static final String NEW = "new";
    static final String TYPE = "type";
    /**
     * Stored as an integer that must be unique, so two rows cannot share a date; the migration
     * fills it with milliseconds since the epoch.
     */
    static final String DATE = "date";
    static final String DURATION = "duration";
    static final String FILE_PATH = "file_path";
    static final String NAME = "name";
    /**
     * NEW takes READ (0) or UNREAD (1), and TYPE takes RECORD (0) or ANSWER (1); the table's CHECK
     * constraints reject any other number.
     */
    static final int READ = 0;
    static final int UNREAD = 1;
    static final int RECORD = 0;
    static final int ANSWER = 1;
    /**
     * Newest first; delete also uses this order when it reads file paths.
     */
    static final String DEFAULT_SORT_ORDER = "date DESC";

    SQLiteDatabase mDatabase;
    private static final String Tag = "RecordContentProvider";

    private static void trace(String message) {
    }

    /**
     * Its single path segment, RecordTable, is what every operation reads as the table name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zennolor.MobileSoftphone.recordcontentprovider/RecordTable");
    /**
     * Kept so the helper can read the date format resource during an upgrade.
     */
    private Context mContext;

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        trace("onCreate >>");

        try {
            mContext = getContext();
            RecordDatabaseHelper recordDbHelper = new RecordDatabaseHelper(mContext);
            // getWritableDatabase runs the helper's onCreate or onUpgrade when the stored version
            // differs from DATABASE_VERSION.
            mDatabase = recordDbHelper.getWritableDatabase();

            trace("onCreate <<");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
           public Uri insert(Uri uri, ContentValues values) {
               trace("insert >>");

               long rowId = -1;
               try {
                   // A URI with no path makes get(0) throw; that is caught below like any other
                   // failure, and null is returned.
                   String table_name = uri.getPathSegments().get(0);
                   if (table_name == null) {
                       throw new NullPointerException();
                   }
                   // insertOrThrow throws on a constraint violation, for example a second row with
                   // an existing date, so that case also returns null.
                   rowId = mDatabase.insertOrThrow(table_name, null, values);
               } catch (Exception e) {
                   Configurations.errorTrace(Tag, "Insert Record DataBase Failed");
                   e.printStackTrace();
                   return null;
               }
               trace("insert <<");
               if (rowId == -1) {
                   return null;
               } else {
                   // On success the URI passed in is returned, not one that names the new row.
                   return uri;
               }
           }

           @Override
           public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                   String sortOrder) {
               Cursor cursor = null;

               try {
                   String table_name = uri.getPathSegments().get(0);
                   if (table_name == null) {
                       throw new NullPointerException();
                   }
                   // No grouping is applied, and a null sortOrder leaves the order to SQLite; the
                   // caller must close the returned cursor.
                   cursor = mDatabase.query(table_name, projection, selection, selectionArgs, null,
                           null, sortOrder);

                   if (cursor == null) {
                       Configurations.errorTrace(Tag, "Record DB access error");
                       return null;
                   }
               } catch (Exception e) {
                   Configurations.errorTrace(Tag, "Query Record DataBase Failed");
                   e.printStackTrace();
                   return null;
               }
               return cursor;
           }

           @Override
           public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
               trace("update >>");

               int count = 0;
               try {
                   String table_name = uri.getPathSegments().get(0);
                   if (table_name == null) {
                       throw new NullPointerException();
                   }
                   count = mDatabase.update(table_name, values, selection, selectionArgs);
               } catch (Exception e) {
                   Configurations.errorTrace(Tag, "Update Record DataBase Failed");
                   e.printStackTrace();
                   // -1 marks a failure, so callers can tell it apart from 0, which means no row
                   // matched the selection.
                   return -1;
               }
               trace("update <<");
               return count;
           }

    @Override
           public int delete(Uri uri, String selection, String[] selectionArgs) {
               trace("delete >>");

               int count = 0;
               try {
                   String table_name = uri.getPathSegments().get(0);
                   if (table_name == null) {
                       Configurations.errorTrace(Tag, "illegal param");
                       return 0;
                   }

                   // File paths are read first with the same selection, because once the rows are
                   // deleted their paths can no longer be found.
                   Cursor cursor = mDatabase.query(table_name,
                                               new String[]{FILE_PATH},
                                               selection, selectionArgs,
                                               null, null,
                                               DEFAULT_SORT_ORDER);
                   if (cursor == null) {
                       Configurations.errorTrace(Tag, "Load DB Error");
                       return 0;
                   }

                   if (cursor.moveToFirst()) {
                       // delete record file
                       do {
                           String filePath = cursor.getString(cursor.getColumnIndex(FILE_PATH));

                           // The result is ignored, so a missing or undeletable file does not stop
                           // the other files or the row deletion.
                           deleteFile(filePath);
                       } while (cursor.moveToNext());
                   }
                   cursor.close();

                   // Rows are removed only after the file loop; if this throws, the files are
                   // already gone and the method returns 0.
                   count = mDatabase.delete(table_name, selection, selectionArgs);
               } catch (Exception e) {
                   Configurations.errorTrace(Tag, "Delete Record DataBase Failed");
                   e.printStackTrace();
                   return count;
               }
               trace("delete <<");
               return count;
           }

    /**
     * Returns 1 when the file was deleted, 0 when it existed but could not be deleted, and -1 when
     * it does not exist or an exception occurs, such as a null path.
     */
    private int deleteFile(String filePath) {
        trace("deleteFile() >>");

        int ret = -1;
        try {
            File f = new File(filePath);
            if (f.exists()) {
                boolean result = f.delete();
                if (!result) {
                    Configurations.errorTrace(Tag, "File delete failed");
                    ret = 0;
                } else {
                    ret = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Declared as an inner class rather than a static one, so onUpgrade can use the provider's
     * mContext to read the date format.
     */
    private class RecordDatabaseHelper extends SQLiteOpenHelper {
        private static final String Tag = "RecordDatabaseHelper";
        /**
         * When this is higher than the stored version, SQLiteOpenHelper calls onUpgrade with the
         * old and new numbers.
         */
        private static final int DATABASE_VERSION = 2;
        static final String DATABASE_NAME = "recorddb";
        static final String TABLE_NAME = "RecordTable";

        private void trace(String message) {
        }

        private static final String Sql = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NUMBER + " TEXT NOT NULL," +
                NEW + " INTEGER CHECK( " + NEW + " = 0 OR " + NEW + " = 1 ),"+
                TYPE + " INTEGER CHECK( " + TYPE + " = 0 OR " + TYPE + " = 1 ),"+
                DATE + " INTEGER UNIQUE NOT NULL," +
                DURATION + " INTEGER NOT NULL," +
                FILE_PATH + " TEXT NOT NULL)";

        public RecordDatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            trace("Constructor");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            trace("onCreate >>");

            try {
                db.execSQL(Sql);
            } catch (SQLException e) {
                Configurations.errorTrace(Tag, "database helper onCreate failed");
                // Rethrown after logging, so opening the database fails instead of going on
                // without the table.
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            trace("onUpgrade() >>");
            // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
            // tables as they are.
            if (oldVersion != 1 || newVersion != 2) {
                // do nothing
                return;
            }

            try {
                // rename the old database table name
                String tempTableName = "Temp" + TABLE_NAME;
                // The old table is renamed rather than copied, so onCreate can create the new
                // RecordTable under the same name.
                String sqlTemp = "ALTER TABLE " + TABLE_NAME + " RENAME TO " + tempTableName;
                db.execSQL(sqlTemp);

                // create new database table
                onCreate(db);

                // read old database
                Cursor cursor = db.query(tempTableName, null,
                        null, null, null, null, "No ASC");
                // Old rows are read in ascending order of their No column, so the copies receive
                // new _id values in that order.
                if (cursor == null) {
                    throw new RuntimeException("read old database error");
                }
                boolean allCopied = true;

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // get old database values
                            final String strOldRecTelNo = "RecTelNo";
                            final String strOldReadKind = "ReadKind";
                            final String strOldRecKind = "RecKind";
                            final String strOldRecDate = "RecDate";
                            final String strOldRecordingTime = "RecordingTime";
                            final String strOldFilePath = "FilePath";
                            // Old columns map to new ones: RecTelNo to number, ReadKind to new,
                            // RecKind to type, RecDate to date, RecordingTime to duration and
                            // FilePath to file_path.
                            String number = cursor.getString(cursor.getColumnIndex(strOldRecTelNo));
                            int readKind = cursor.getInt(cursor.getColumnIndex(strOldReadKind));
                            int type = cursor.getInt(cursor.getColumnIndex(strOldRecKind));
                            String strDate = cursor.getString(cursor.getColumnIndex(strOldRecDate));
                            int duration = cursor.getInt(cursor.getColumnIndex(strOldRecordingTime));
                            String filePath = cursor.getString(cursor.getColumnIndex(strOldFilePath));

                            // calculate new date
                            SimpleDateFormat format = new SimpleDateFormat(mContext.getString(R.string.date_format));
                            // RecDate is text in the date_format resource pattern and becomes
                            // milliseconds since the epoch; a string that does not parse throws,
                            // which ends the copy loop and reaches the outer catch.
                            long date = format.parse(strDate).getTime();

                            // insert new database
                            ContentValues values = new ContentValues();
                            values.put(RecordContentProvider.NUMBER, number);
                            values.put(RecordContentProvider.NEW, readKind);
                            values.put(RecordContentProvider.TYPE, type);
                            values.put(RecordContentProvider.DATE, date);
                            values.put(RecordContentProvider.DURATION, duration);
                            values.put(RecordContentProvider.FILE_PATH, filePath);
                            // insert returns -1 instead of throwing, for example when two old rows
                            // convert to the same date and break the UNIQUE constraint; that row
                            // is skipped and the temp table is kept.
                            long ret = db.insert(TABLE_NAME, null, values);
                            if (ret == -1) {
                                Configurations.errorTrace(Tag, "HistoryDB upgrade error");
                                allCopied = false;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Runs even when parsing throws, so the cursor is always closed before the
                    // outer catch.
                    cursor.close();
                }
                // drop old database only when every record was copied
                if (allCopied) {
                    final String strDropOldTable = "DROP TABLE IF EXISTS ";
                    db.execSQL(strDropOldTable + tempTableName);
                }
            } catch(Exception e) {
                // Errors are printed, not rethrown, so the helper still opens the database at the
                // new version, holding whatever rows were copied.
                e.printStackTrace();
            }
        }
    }
}
