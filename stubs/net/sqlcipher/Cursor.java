// Stand-in for net.sqlcipher.Cursor of SQLCipher for Android 3.x: the cursor type its database
// returns. The stand-in database (net.sqlcipher.database.SQLiteDatabase) hands on to android's
// SQLite, so this only extends android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
