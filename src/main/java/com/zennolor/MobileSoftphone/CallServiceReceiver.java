/*
 * Decides for each broadcast whether the app has to show itself: a notification tap starts the
 * package's launch activity, and any other action starts MainActivity only while CoreApplication
 * lists no screen of the app, passing the call's media type on.
 */
package com.zennolor.MobileSoftphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

/**
 * The call service's broadcasts to the app. An incoming call that no call screen takes
 * (CallController.ACTION_INCOMING) starts MainActivity in a new task when no screen of the app exists,
 * as GcmMessageListener does for a stopped app; MainActivity then shows the ringing call. A tap on the
 * service's notification (CallController.ACTION_NOTIFICATION_CLICKED) brings the app's screens to the
 * front as the launcher does.
 */
public class CallServiceReceiver extends BroadcastReceiver {
    /** LOG出力 with hash code for multi instance */
    private String Tag = getClass().getSimpleName() + " " + hashCode();

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        trace("onReceive >> " + intent.getAction());
        if (CallController.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        } else if (((CoreApplication) context.getApplicationContext()).getExistActivities().isEmpty()) {
            // Every action but the notification tap reaches here; while any screen of the app is
            // listed, nothing is started.
            Intent main = new Intent(context, MainActivity.class);
            // The media type is copied under the same key, with AUDIO when the broadcast holds
            // none.
            main.putExtra(CallConstants.MediaType.class.getName(), intent.getIntExtra(
                    CallConstants.MediaType.class.getName(), CallConstants.MediaType.AUDIO.toValue()));
            // Starting an activity from outside an activity requires FLAG_ACTIVITY_NEW_TASK.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
        trace("onReceive <<");
    }
}
