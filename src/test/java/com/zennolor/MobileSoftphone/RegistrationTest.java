/*
 * Exercises start-up against the API server's authentication endpoint and the SIP registration
 * that follows it. A refused authentication must leave the controller FAILED with the refusal
 * alert up, no hash stored, the status text unconnected and no push registration sent. A push
 * received afterwards must not change that state. After an earlier authentication the app skips
 * the request, shows the extension and keeps an ongoing ready notification. shown() searches every
 * dialog Robolectric has seen for a still-showing alert with a given message.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import apiserver.ApiServer;

import com.zennolor.MobileSoftphone.gcm.GcmMessageListener;

import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.Configurations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start-up and SIP registration behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private PhoneHost mHost;

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void theLicenceServerRefusesTheStartUp() throws Exception {
        mHost = new PhoneHost();
        ApiServer api = mHost.api();
        mHost.sipAccount();
        MainActivity main = mHost.startAccepted();
        // The controller is aimed at the API server only after start-up; the URL is confirmed
        // before the network comes up.
        mHost.pointAtApi();
        assertEquals(api.url(ApiServer.AUTH_PATH), main.getCallController().getAuthenticationServerURL());
        mHost.networkUp();

        // Both must hold in the same check: the FAILED state and the refusal alert still showing.
        assertTrue(mHost.waitFor(() -> main.getCallController().getCallControllerState() == ControllerState.FAILED
                && shown(main.getString(R.string.failed_auth_result_ng))));
        mHost.shot("registration_refused");
        // The first authentication request names the configured SIP user.
        assertEquals(PhoneHost.SIP_USER, api.requests("authentication").get(0).getString("sip_user_name"));
        // PanaHash still reads as the default passed here, so the refusal stored nothing for it.
        assertEquals("", Configurations.loadSettingInfo(main, Configurations.PanaHash, ""));
        assertEquals(main.getString(R.string.unconnected), ((TextView) main.findViewById(R.id.register_text)).getText().toString());
        // A refused start-up sends no push_input request.
        assertTrue(api.requests("push_input").isEmpty());
    }

    @Test
    public void aPushAfterTheRefusedStartUpRegistersNothing() throws Exception {
        mHost = new PhoneHost();
        mHost.api();
        mHost.sipAccount();
        MainActivity main = mHost.startAccepted();
        mHost.pointAtApi();
        mHost.networkUp();
        // The refusal must be complete before the push arrives, or the push would race the
        // authentication.
        assertTrue(mHost.waitFor(() -> main.getCallController().getCallControllerState() == ControllerState.FAILED));

        // The push sends a REGISTER without the hash key, which the SIP server refuses.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("message", "incoming call");
        Robolectric.buildService(GcmMessageListener.class, push).create().startCommand(0, 1);
        // A single run rather than a wait: the state must still be FAILED once the push's work has
        // run.
        mHost.run();
        mHost.shot("push_refused");
        assertEquals(ControllerState.FAILED, main.getCallController().getCallControllerState());
        assertTrue(shown(main.getString(R.string.failed_reg_sipsetting_input)));
    }

    @Test
    public void anEarlierAuthenticationLetsTheRegistrationGoOnToIdle() throws Exception {
        mHost = new PhoneHost();
        ApiServer api = mHost.api();
        MainActivity main = mHost.startRegistered();
        mHost.shot("registered");

        assertEquals(PhoneHost.SIP_EXTENSION, ((TextView) main.findViewById(R.id.register_text)).getText().toString());
        // No authentication request goes out, because this start follows an earlier successful
        // authentication.
        assertTrue(api.requests("authentication").isEmpty());
        // Push was not turned on in this test, so the first push_input request reports push_use 0.
        assertEquals("0", api.requests("push_input").get(0).getString("push_use"));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean ready = false;
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            // Any one notification that is ongoing and carries the ready text is enough; |= keeps
            // a match once it has been found.
            ready |= (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 && main.getString(
                    R.string.notification_status_ready).equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(ready);
    }

    /** Whether an alert with message has been shown and is still up. */
    private static boolean shown(String message) {
        // getShownDialogs lists every dialog ever shown, so isShowing filters out dismissed ones;
        // String.valueOf turns a missing message into "null" instead of failing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }
}
