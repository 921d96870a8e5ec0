/*
 * Handles an incoming broadcast by starting one of two background services, chosen by the stored
 * push notification setting read through a new CallController. Each receiver instance logs under a
 * tag that includes its hash code.
 */
package com.zennolor.MobileSoftphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennolor.MobileSoftphone.gcm.GcmRegistrationIntentService;

import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.CallService;
import jp.co.brarara.callcontroller.Configurations;

/** 
 * 端末の起動完了時にアプリを自動起動させるための処理
 */

public class BootBroadcastReceiver extends BroadcastReceiver {
    /** LOG出力 with hash code for multi instance */
    private String Tag = getClass().getSimpleName() + " " + hashCode();

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    /* (非 Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        trace("onReceive >>");

        // A new controller is built on every broadcast, using the app name string, and is used
        // here only to read the push setting.
        final CallController callController = new CallController(context, context.getString(R.string.app_name));

        // With push on, the GCM registration service starts instead of CallService; exactly one of
        // the two is started per broadcast.
        if(callController.getPushNotifyOnOff()){
            trace("onReceive: Push ON -> start GcmRegistrationIntentService");
            context.startService(new Intent(context, GcmRegistrationIntentService.class));
        } else {
            trace("onReceive: Push OFF -> start CallService");
            context.startService(new Intent(context, CallService.class));
        }

        trace("onReceive <<");
    }
}
