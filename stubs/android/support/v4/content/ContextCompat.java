// Stand-in for android.support.v4.content.ContextCompat of the support library (served only inside
// an AAR): hands the permission check on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Asks the framework whether this process holds the permission.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
