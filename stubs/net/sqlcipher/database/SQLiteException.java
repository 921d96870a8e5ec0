// Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android 3.x. The stand-in
// database throws it in place of android's SQLite exceptions, so that, as with SQLCipher, callers'
// catches of android.database.SQLException do not see them.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }
}
