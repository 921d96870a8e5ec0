/*
 * Runs the application's license timer task each time the job scheduler starts this job, then
 * reports the job as still running and asks for rescheduling when stopped.
 */
package com.zennolor.MobileSoftphone;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import jp.co.brarara.callcontroller.Configurations;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LicenseCheckingJobService extends JobService {
    private static final String Tag = LicenseCheckingJobService.class.getSimpleName();

    private void trace(String str) {
        Configurations.trace(Tag, str);
    }

    /**
     * The cast assumes the application class is CoreApplication; any other class throws
     * ClassCastException.
     */
    @Override
    public CoreApplication getApplicationContext() {
        return (CoreApplication) super.getApplicationContext();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        trace("onStartJob >> ");
        CoreApplication coreApp = getApplicationContext();
        Runnable myTask = coreApp.getLicenseTimerRunnable();
        myTask.run();
        trace("onStartJob << true");
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        trace("onStopJob >> ");
        trace("onStopJob nothing to do");
        trace("onStopJob << true");
        return true;
    }
}
