// Stand-in for net.sqlcipher.database.SQLiteStatement of SQLCipher for Android 3.x (its native
// library cannot load on a desktop JVM): hands each call on to android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public int executeUpdateDelete() {
        try {
            return mStatement.executeUpdateDelete();
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public long simpleQueryForLong() {
        try {
            return mStatement.simpleQueryForLong();
        } catch (android.database.SQLException e) {
            // With no result row this throws a plain SQLiteException, not SQLCipher's
            // SQLiteDoneException subclass.
            throw new SQLiteException(e.getMessage());
        }
    }

    public void close() {
        mStatement.close();
    }
}
