// Stand-in for net.sqlcipher.SQLException of SQLCipher for Android 3.x (its native library cannot
// load on a desktop JVM). Unchecked, and outside android.database's exception hierarchy, as there.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String error) {
        super(error);
    }
}
