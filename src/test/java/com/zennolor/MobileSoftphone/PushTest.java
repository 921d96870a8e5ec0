/*
 * Covers push handling with push notifications switched on in settings before each test's app
 * starts. The first test reads the token the app stored and checks it against the first push_input
 * request. The second test sends the app home and waits for the controller to leave IDLE. It then
 * feeds an incoming-call message to GcmMessageListener as a started service and waits for IDLE
 * again. A later launch must bring back the very same MainActivity instance.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import apiserver.ApiServer;

import com.zennolor.MobileSoftphone.gcm.GcmConstants;
import com.zennolor.MobileSoftphone.gcm.GcmMessageListener;

import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: the device token at start-up and an incoming-call push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private PhoneHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new PhoneHost();
        // The user turned push notifications on in an earlier run.
        Configurations.updateSettingInfo(mHost.app, Configurations.PushNotifyOnOff, true);
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void theTokenGoesThroughTheServiceToTheApiServer() throws Exception {
        ApiServer api = mHost.api();
        // This start runs after setUp turned push on, so the first push_input request reports
        // push_use 1.
        mHost.startRegistered();

        String token = new SettingInfo(mHost.app).getString(GcmConstants.PREF_TOKEN_ID);
        assertNotEquals("", token);
        // get(0) is the first push_input request; it must carry the same token the app stored
        // under PREF_TOKEN_ID.
        JSONObject push = api.requests("push_input").get(0);
        assertEquals("1", push.getString("push_use"));
        assertEquals(token, push.getString("token"));
    }

    @Test
    public void anIncomingCallPushRegistersTheAppInTheBackgroundAgain() throws Exception {
        MainActivity main = mHost.startRegistered();
        CallController controller = main.getCallController();
        // With push on, the app leaves the SIP server while it is in the background.
        mHost.home();
        assertTrue(mHost.waitFor(() -> controller.getCallControllerState() != ControllerState.IDLE));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("message", "incoming call");
        // Flags 0 and start id 1 deliver the intent once through the service's start command, the
        // way a received message arrives.
        Robolectric.buildService(GcmMessageListener.class, push).create().startCommand(0, 1);
        assertTrue(mHost.waitFor(() -> controller.getCallControllerState() == ControllerState.IDLE));
        // The launcher icon brings the task back as it was.
        mHost.startApp();
        // assertSame requires the MainActivity from before the push, not a newly created one.
        assertSame(main, mHost.top());
    }
}
