/*
 * Drives the first-start privacy policy screen through a PhoneHost, built fresh before each test
 * and closed after it. The accept path checks that the app lands on MainActivity, records the
 * consent and sends the stored acceptance time to the API server's gdpr_info endpoint. The decline
 * path finds the deny control by its label, confirms the refusal in the dialog, and checks that no
 * activity is left on top and no consent is recorded.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import apiserver.ApiServer;

import java.util.ArrayList;

import jp.co.brarara.callcontroller.Configurations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The privacy policy on first start: accept or decline. */
@RunWith(RobolectricTestRunner.class)
public class PrivatePolicyTest {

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
    public void acceptStoresTheConsentAndSendsIt() throws Exception {
        ApiServer api = mHost.api();
        // The consent goes out only once an authentication has succeeded.
        mHost.authenticatedBefore();
        mHost.startApp();
        // The agree button is disabled when the screen first appears; this pins that state before
        // acceptPolicy runs.
        assertFalse(mHost.top().findViewById(R.id.private_policy_agree).isEnabled());
        mHost.acceptPolicy();

        assertTrue(mHost.top() instanceof MainActivity);
        assertTrue(((CoreApplication) mHost.app).isPrivatePolicyAccepted());
        // The flag is read with false as its default, so the wait only passes once the app has
        // written true.
        assertTrue(mHost.waitFor(() -> (Boolean) Configurations.loadSettingInfo(mHost.app, "IsPpAcceptedValueSent", false)));
        // The request body must carry exactly the string the app stored as PpAcceptedTime; get(0)
        // also requires at least one gdpr_info request.
        assertEquals(Configurations.loadSettingInfo(mHost.app, "PpAcceptedTime", ""),
                api.requests("gdpr_info").get(0).getString("gdpr_acc_data"));
    }

    @Test
    public void declineClosesTheApp() throws Exception {
        mHost.startApp();
        ArrayList<View> deny = new ArrayList<>();
        // The deny control is found by its visible text on the window's decor view; deny.get(0)
        // throws if no view carries that text.
        mHost.top().getWindow().getDecorView().findViewsWithText(deny,
                mHost.app.getString(R.string.private_policy_deny), View.FIND_VIEWS_WITH_TEXT);
        mHost.tap(deny.get(0));
        mHost.shot("private_policy_decline");
        mHost.tap(((AlertDialog) mHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        assertNull(mHost.top());
        assertFalse(((CoreApplication) mHost.app).isPrivatePolicyAccepted());
    }
}
