package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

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

    private static final String RING_TONE = "/system/media/audio/ringtones/Ring.ogg";

    private PhoneHost mHost;

    @Before
    public void setUp() throws Exception {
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
        keepTheServiceRunning();
        // The user removes the app from the recent screens: the system finishes its activities.
        main.finish();
        mHost.run();
        assertNull(mHost.top());

        ringAndAnswer();

        mHost.top().finish();
        mHost.run();
        assertNull(mHost.top());
        NotificationManager nm = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                tap(notification);
            }
        }
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof MainActivity));
    }

    @Test
    public void afterBoot_anIncomingCallBringsUpTheRingingScreenAndIsAnswered() throws Exception {
        // The phone set up earlier is switched off (its screens and the service go) and on again.
        registeredPhone().finish();
        mHost.run();
        assertNull(mHost.top());
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        mHost.run();
        keepTheServiceRunning();
        mHost.run();

        ringAndAnswer();
    }

    /** A registered phone whose user picked a ring tone (job 57). */
    private MainActivity registeredPhone() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RING_TONE), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity main = mHost.startRegistered();
        main.getCallController().setRingTonePath(RING_TONE);
        return main;
    }

    /**
     * The system keeps the call service that the app or the boot receiver started running with no client; a
     * service runs here only while bound, so a binding of the test's stands for that.
     */
    private void keepTheServiceRunning() {
        mHost.app.bindService(new Intent(mHost.app, CallService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The user taps the service's notification, whose intent is a broadcast: the system hands it to the manifest's receivers
     * that match it (Robolectric registers those by their actions alone, so it delivers none with data).
     */
    private void tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        for (ResolveInfo receiver : mHost.app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance())
                    .onReceive(mHost.app, intent);
        }
    }

    /** Bob calls: the ringing screen comes up, the user answers, then hangs up. */
    private void ringAndAnswer() throws Exception {
        SupreeEmbedded.getInstance().ringIncomingCall("0398765432", "Bob", 1);
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof CallActivity
                && ((CallActivity) mHost.top()).mCurrentScreen instanceof IncomingScreen));
        mHost.run();
        mHost.shot("incoming_without_screens");
        CallActivity call = (CallActivity) mHost.top();
        mHost.tap(call.findViewById(R.id.button_audio_connect));
        assertTrue(mHost.waitFor(() -> call.getCallController().getCallState() == CallState.CONNECTED));
        mHost.run();
        assertTrue(call.mCurrentScreen instanceof AudioCallScreen);
        mHost.tap(call.findViewById(R.id.button_disconnect));
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof MainActivity));
    }
}
