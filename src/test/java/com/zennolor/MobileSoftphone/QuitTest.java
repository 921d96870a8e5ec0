/*
 * Walks the quit path from the main screen: the settings tab icon, the stop-service row, then the
 * confirmation dialog's positive button. It then checks that no activity is left on top and that
 * the next service stop Robolectric recorded is CallService. It also checks that no receiver
 * remains registered for the CallControllerAlarm action.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.brarara.callcontroller.CallService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quit from the settings' action bar: the app and its call service stop. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    private PhoneHost mHost;

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void confirmStopServiceStopsTheAppAndTheService() throws Exception {
        // The host is built in the test rather than in a @Before method, so tearDown relies on
        // this line having run.
        mHost = new PhoneHost();
        MainActivity main = mHost.startRegistered();
        mHost.tap(main.getWindow().getDecorView().findViewWithTag(R.drawable.ic_settings_white_24dp));
        mHost.tap(main.findViewById(R.id.confirm_stop_service));
        mHost.shot("quit_confirm");
        mHost.tap(((AlertDialog) mHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // The result of waitFor is not asserted here; the assertNull below makes the check.
        mHost.waitFor(() -> mHost.top() == null);
        assertNull(mHost.top());
        Intent stopped = shadowOf(mHost.app).getNextStoppedService();
        assertEquals(CallService.class.getName(), stopped.getComponent().getClassName());
        // Nothing is left listening for the service's alarms.
        assertTrue(shadowOf(mHost.app).getReceiversForIntent(new Intent("CallControllerAlarm")).isEmpty());
    }
}
