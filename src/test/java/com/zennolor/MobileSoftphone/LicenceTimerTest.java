/*
 * Checks that a registered start schedules LicenseCheckingJobService, and that running that job
 * sends a new authentication request. The request goes to the ApiServer that PhoneHost provides.
 * The job is started by hand after an expired licence date has been stored. The server refuses,
 * which leaves the stored date as it was and shows no dialog while the call controller is IDLE.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import apiserver.ApiServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.Configurations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence job, scheduled once registered, asks the licence server again, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTimerTest {

    private PhoneHost mHost;

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void theLicenceJobAsksTheLicenceServerAgain() throws Exception {
        mHost = new PhoneHost();
        // The server is obtained before the app starts, and its recorded requests are read
        // afterwards.
        ApiServer api = mHost.api();
        MainActivity main = mHost.startRegistered();
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The first pending job must be the licence check, identified by its service class name.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(LicenseCheckingJobService.class.getName(), job.getService().getClassName());

        // Meanwhile the licence the earlier authentication gave has run out.
        String expired = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() - 60000));
        // The date is written in the pattern yyyy-MM-dd'T'HH:mm:ssZ with the US locale, one minute
        // before now.
        Configurations.updateSettingInfo(main, Configurations.LicenseDate, expired);
        // The job is run on a service built by Robolectric rather than by the scheduler, with null
        // job parameters.
        Robolectric.buildService(LicenseCheckingJobService.class).create().get().onStartJob(null);

        // The request is sent off the test's thread, so the test waits for it to be recorded
        // before host.run() handles the reply.
        assertTrue(mHost.waitFor(() -> !api.requests("authentication").isEmpty()));
        mHost.run();
        assertEquals(PhoneHost.SIP_USER, api.requests("authentication").get(0).getString("sip_user_name"));
        // The refused request leaves the stored licence date unchanged.
        assertEquals(expired, Configurations.loadSettingInfo(main, Configurations.LicenseDate, ""));
        // A refusal while registered shows no dialog: MainActivity skips it while the controller is IDLE.
        assertEquals(ControllerState.IDLE, main.getCallController().getCallControllerState());
        assertNull(mHost.dialog());
    }
}
