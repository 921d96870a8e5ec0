/*
 * Checks how CallController and CallActivity react to the phone's cellular call states, which the
 * tests feed in through PhoneHost.cellularCall with TelephonyManager state values. Every test
 * starts from a registered MainActivity. One test shows that an outgoing SIP call is refused while
 * a cellular call rings. The other takes a connected SIP call through ringing, off-hook and idle
 * cellular states, and then resumes it with one tap on hold.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's cellular calls and the SIP calls. */
@RunWith(RobolectricTestRunner.class)
public class CellularCallTest {

    private PhoneHost mHost;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mHost = new PhoneHost();
        mMain = mHost.startRegistered();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void noSipCallWhileACellularCallIsOn() throws Exception {
        mHost.cellularCall(TelephonyManager.CALL_STATE_RINGING, "09011112222");
        // connect reports the refusal as a Result value rather than throwing, and a ringing
        // cellular call is enough to trigger it.
        assertEquals(Result.CANCELLED_SIM_CALL_IN_USE, mMain.getCallController().connect("202", MediaType.AUDIO));
    }

    @Test
    public void aCellularCallTakenDuringASipCallHoldsIt() throws Exception {
        // Starts the call screen for an audio call to 202; run lets the activity start, and the
        // connected state then arrives asynchronously.
        CallActivity.connect(mMain, MediaType.AUDIO, "202", "202");
        mHost.run();
        CallController controller = mMain.getCallController();
        assertTrue(mHost.waitFor(() -> controller.getCallState() == CallState.CONNECTED));

        mHost.cellularCall(TelephonyManager.CALL_STATE_RINGING, "09011112222");
        // A ringing cellular call changes the SIP call state at once, so this check needs no wait.
        assertEquals(CallState.IN3GCALL, controller.getCallState());
        // The user answers the cellular call: CallActivity holds the SIP call.
        mHost.cellularCall(TelephonyManager.CALL_STATE_OFFHOOK, "09011112222");
        // Both the selected hold button and the status text must show the hold, because the call
        // screen drives both.
        assertTrue(mHost.top().findViewById(R.id.button_hold).isSelected());
        assertEquals(mHost.app.getString(R.string.conversation_hold),
                ((TextView) mHost.top().findViewById(R.id.text_status)).getText().toString());
        mHost.shot("cellular_call_holds_sip_call");

        // The cellular call ends: the SIP call is still held, and one tap on hold resumes it.
        mHost.cellularCall(TelephonyManager.CALL_STATE_IDLE, "09011112222");
        // After the cellular call goes idle, the state settles to ONHOLD asynchronously; it does
        // not resume by itself. run then lets the screen refresh before the checks.
        assertTrue(mHost.waitFor(() -> controller.getCallState() == CallState.ONHOLD));
        mHost.run();
        assertTrue(mHost.top().findViewById(R.id.button_hold).isSelected());
        assertEquals(mHost.app.getString(R.string.conversation_hold),
                ((TextView) mHost.top().findViewById(R.id.text_status)).getText().toString());
        mHost.tap(mHost.top().findViewById(R.id.button_hold));
        assertTrue(mHost.waitFor(() -> controller.getCallState() == CallState.CONNECTED));
        // A media direction of SENDRECV shows that audio flows both ways again after the resume.
        assertEquals("SENDRECV", controller.getCurrentMediaDirection());
    }
}
