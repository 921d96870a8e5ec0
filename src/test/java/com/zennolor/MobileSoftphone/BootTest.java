/*
 * Checks what the app does on ACTION_BOOT_COMPLETED by sending that broadcast inside Robolectric
 * and reading back the services it started. Each test gets a fresh PhoneHost, which is closed
 * afterwards.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zennolor.MobileSoftphone.gcm.GcmConstants;
import com.zennolor.MobileSoftphone.gcm.GcmRegistrationIntentService;

import jp.co.brarara.callcontroller.CallService;
import jp.co.brarara.callcontroller.Configurations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device boots: the call service starts, or the push registration when push is on. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private PhoneHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new PhoneHost();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void bootStartsTheCallService() throws Exception {
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // run() lets the queued receiver work finish before the asserts read the started services.
        mHost.run();

        assertEquals(CallService.class.getName(), shadowOf(mHost.app).getNextStartedService().getComponent().getClassName());
        // getNextStartedService takes services off a queue, so null here proves CallService was
        // the only one started.
        assertEquals(null, shadowOf(mHost.app).getNextStartedService());
    }

    @Test
    public void bootWithPushOnRegistersForPush() throws Exception {
        // Push is switched on in the settings before boot, and this changes which service boot
        // starts.
        Configurations.updateSettingInfo(mHost.app, Configurations.PushNotifyOnOff, true);
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        mHost.run();

        assertEquals(GcmRegistrationIntentService.class.getName(),
                shadowOf(mHost.app).getNextStartedService().getComponent().getClassName());
        // A token must have been stored under PREF_TOKEN_ID by the time run() has returned.
        assertNotEquals("", new SettingInfo(mHost.app).getString(GcmConstants.PREF_TOKEN_ID));
    }
}
