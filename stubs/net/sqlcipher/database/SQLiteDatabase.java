// Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android 3.x. Its native
// library (libsqlcipher.so, built for Android) cannot load on a desktop JVM, so every call is handed
// on to android.database.sqlite.SQLiteDatabase, which Robolectric runs: tables, queries and
// statements are real. The database is NOT encrypted: the password given to
// SQLiteOpenHelper.getWritableDatabase is accepted and not used.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    /** Passed as the (always null) factory argument of SQLiteOpenHelper. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** SQLCipher loads its native library here; android's SQLite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            mDatabase.execSQL(sql);
        } catch (android.database.SQLException e) {
            // Failures here and in the other wrapped calls come out as plain SQLiteException with
            // only the message, so catches of SQLCipher's subclasses, such as
            // SQLiteConstraintException, never fire here, unlike the library.
            throw new SQLiteException(e.getMessage());
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        try {
            return new CipherCursor(mDatabase.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy));
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    /** Returns -1 when the row cannot be inserted, as both SQLCipher and android do. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDatabase.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDatabase.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDatabase.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    private static class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
