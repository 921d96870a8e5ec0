/*
 * Checks that an incoming call still reaches the user when the app shows no screen. One test
 * finishes the activities, and the other also stops CallService and then sends the boot broadcast.
 * Both tests go through PhoneHost: registeredPhone gives a registered phone with a playable ring
 * tone, the screens are then emptied, and ringAndAnswer rings a call through the SupreeEmbedded
 * singleton, then answers it and hangs up on CallActivity. setUp resets the engine singletons
 * before each test, because they outlive the test instance, and tearDown closes the host.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.co.brarara.audioengine.SFAudioEngine;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallService;
import jp.co.brarara.supree.SupreeEmbedded;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The call service's broadcasts while no screen of the app is up, push off: an incoming call brings up the
 * ringing screen, and a tap on the service's notification shows the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceBroadcastsTest {

    /**
     * Path of the ring tone; registeredPhone gives the shadow MediaPlayer media info for this
     * path, so the ringing screen can prepare and play it.
     */
    private static final String RING_TONE = "/system/media/audio/ringtones/Ring.ogg";

    private PhoneHost mHost;

    @Before
    public void setUp() throws Exception {
        // Both engines are process-wide singletons, so they are cleaned up before the new host is
        // built; otherwise a call or state left by an earlier test could show up here.
        SupreeEmbedded.getInstance().cleanup();
        SFAudioEngine.getInstance().cleanup();
        mHost = new PhoneHost();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void afterTheScreensClosed_anIncomingCallIsAnswered_andTheNotificationsTapShowsTheApp() throws Exception {
        MainActivity main = registeredPhone();
        // The user removes the app from the recent screens: the system finishes its activities.
        main.finish();
        // Pending work has to run before the finish takes effect, so the check for an empty top
        // only passes after run.
        mHost.run();
        assertNull(mHost.top());

        ringAndAnswer();

        // Finishing the call screen as well leaves no activity, so the service's notification is
        // the only way back into the app.
        mHost.top().finish();
        mHost.run();
        assertNull(mHost.top());
        NotificationManager nm = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications flagged as ongoing are tapped, and the service's notification is
        // expected to be one of them; all other notifications are skipped.
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                mHost.tap(notification);
            }
        }
        // The activity starts asynchronously after the tap, so the test polls with waitFor instead
        // of checking once.
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof MainActivity));
    }

    @Test
    public void afterBoot_anIncomingCallBringsUpTheRingingScreenAndIsAnswered() throws Exception {
        // The phone set up earlier is switched off (the system finishes its screens and stops the service) and on again.
        registeredPhone().finish();
        // Stopping the service as well means only the boot broadcast below can bring it back for
        // the next incoming call.
        mHost.app.stopService(new Intent(mHost.app, CallService.class));
        mHost.run();
        assertNull(mHost.top());
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        mHost.run();

        ringAndAnswer();
    }

    /** A registered phone whose user picked a ring tone. */
    private MainActivity registeredPhone() throws Exception {
        // MediaInfo(30000, 0) gives the tone a 30000 ms duration and no preparation delay, so
        // playback can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RING_TONE), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity main = mHost.startRegistered();
        // The ring tone path is set only after startRegistered has returned the activity whose
        // controller is used.
        main.getCallController().setRingTonePath(RING_TONE);
        return main;
    }

    /** Bob calls: the ringing screen comes up, the user answers, then hangs up. */
    private void ringAndAnswer() throws Exception {
        SupreeEmbedded.getInstance().ringIncomingCall("0398765432", "Bob", 1);
        // The activity can come up before its incoming screen is set, so the wait checks both
        // conditions before the screenshot and the tap.
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof CallActivity
                && ((CallActivity) mHost.top()).mCurrentScreen instanceof IncomingScreen));
        mHost.run();
        mHost.shot("incoming_without_screens");
        CallActivity call = (CallActivity) mHost.top();
        mHost.tap(call.findViewById(R.id.button_audio_connect));
        // Answering completes asynchronously: the test waits for CONNECTED, then runs pending work
        // so the activity can switch to the audio call screen before that is checked.
        assertTrue(mHost.waitFor(() -> call.getCallController().getCallState() == CallState.CONNECTED));
        mHost.run();
        assertTrue(call.mCurrentScreen instanceof AudioCallScreen);
        mHost.tap(call.findViewById(R.id.button_disconnect));
        // Hanging up must bring MainActivity back to the top, which both tests rely on as the end
        // of the call.
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof MainActivity));
    }
}
