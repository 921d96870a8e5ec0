/*
 * Starts CallService when the system reports that boot has completed; any other action is only
 * traced.
 */
package jp.co.brarara.callcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    private static final String Tag = "BootReceiver";

    private static void trace(String s) {
        Configurations.trace(Tag, s);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            trace("Unknown event");
        } else {
            trace("On boot");
            // An explicit intent, so only CallService in this package is started, with no extras.
            Intent service = new Intent(context, CallService.class);
            context.startService(service);
        }
    }
}
