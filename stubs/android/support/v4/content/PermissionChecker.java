// Stand-in for android.support.v4.content.PermissionChecker of the support library (served only
// inside an AAR): hands the permission check on to the framework. App-ops are not consulted.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Gives only the framework's answer, so it never returns the support library's app-op denial
 * result.
 */
public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
