/*
 * Forwards each GSM call event reported by GsmCallReceiver to CoreApplication, passing the number
 * and the start or end times unchanged. Every handler casts the application context, so the app's
 * Application class must be CoreApplication or a ClassCastException results.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;

import java.util.Date;

public class MyGsmCallReceiver extends GsmCallReceiver {
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.onGsmIncomingCallStarted(number, start);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.onGsmOutgoingCallStarted(number, start);
    }

    @Override
    protected void onIncomingCallEnded(        
            Context ctx, String number, Date start, Date end) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.onGsmIncomingCallEnded(number, start, end);
    }

    @Override
    protected void onOutgoingCallEnded(
            Context ctx, String number, Date start, Date end) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.onGsmOutgoingCallEnded(number, start, end);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.onGsmMissedCall(number, start);
    }

    @Override
    protected void onIncomingCallIncall(
            Context ctx, String number, Date start) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.onGsmIncomingCallIncall(number, start);
    }

    @Override
    public void onCallStateChanged(Context ctx, int state, int prevState) {
        CoreApplication core = ((CoreApplication) ctx.getApplicationContext());
        core.savePreviousGsmCallState(prevState);       
    }
}
