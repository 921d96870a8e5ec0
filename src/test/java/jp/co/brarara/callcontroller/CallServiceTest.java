/*
 * Runs CallService under Robolectric and checks which controller states it reports, using
 * listeners that record each report as a "STATE/REASON" string. setUp creates a new service for
 * every test, and tearDown destroys it. A test reaches the service either through a CallController
 * client, whose bindService is routed to this instance, or straight through the binder that onBind
 * returns. Tests then enter a SIP account, send a Wi-Fi broadcast, or call cleanup, stopRegister
 * or call requests, and compare the recorded list, the service state and scheduled alarms. Posted
 * work runs only when a test idles the main looper, and idleUntil polls for states that are
 * reached on other threads.
 */
package jp.co.brarara.callcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    /** What a client of CallController sees. */
    static class ClientListener implements ICallListener {
        /**
         * Every controller-state report is appended in arrival order, so a test can compare the
         * whole sequence with one list; the other callbacks are left empty.
         */
        final List<String> states = new ArrayList<>();
        public void onChangeCallControllerState(ControllerState state, Result reason) {
            states.add(state + "/" + reason);
        }
        public void onChangeCallState(CallConstants.CallState state, Result reason) { }
        public void onCompletePlayAudioFile(Result reason) { }
        public void onCompleteRecordingAudio(Result reason) { }
        public void onCompleteAuthentication(CallConstants.LicenseState state, Result reason) { }
        public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice device) { }
        public void onError(Result reason) { }
    }

    /** What arrives over the binder, in order. */
    static class BinderListener extends IPCCallListener.Stub {
        final List<String> states = new ArrayList<>();
        public void onChangeCallControllerState(int state, int reason) {
            // The binder delivers plain ints, so they are turned back into enum constants here,
            // giving strings in the same form as ClientListener's, such as "INIT/SUCCESSFUL".
            states.add(ControllerState.valueOf(state) + "/" + Result.valueOf(reason));
        }
        public void onChangeCallState(int state, int reason) { }
        public void onCompletePlayAudioFile(int result) { }
        public void onCompleteRecordingAudio(int result) { }
        public void onCompleteAuthentication(int state, int result) { }
        public void onError(int result) { }
    }

    private Application mApp;
    private ServiceController<CallService> mServiceController;
    private CallService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // create() only runs the service's onCreate; nothing is bound or started here, so each
        // test binds for itself.
        mServiceController = Robolectric.buildService(CallService.class).create();
        mService = mServiceController.get();
    }

    @After
    public void tearDown() {
        // Runs the service's onDestroy at the end of every test, since setUp builds a new service
        // each time.
        mServiceController.destroy();
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, which is how callbacks the service
        // posts reach the listeners before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the service reaches state; the licence and SIP steps run on other threads. */
    private void idleUntil(ServiceState state) throws InterruptedException {
        // Up to 600 rounds of idling plus a 50 ms sleep, about 30 seconds in all, stopping early
        // once the state matches; on timeout the assertion below fails and shows the last state
        // reached.
        for (int i = 0; i < 600 && mService.getServiceState() != state; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(state, mService.getServiceState());
    }

    /** A Wi-Fi network comes up, as the connectivity broadcast tells it. */
    private void connectWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected Wi-Fi network and the device address are set before the broadcast, so
        // whatever the service reads when the broadcast reaches it already shows a connected
        // network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.0.2.10"));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The SIP account a user enters; the authentication server URL is not set yet. */
    private static void enterAccount(IPCCallController controller) throws Exception {
        controller.setSipServer("127.0.0.1");
        controller.setSipDomain("127.0.0.1");
        controller.setSipNumber("201");
        controller.setSipUser("201");
        controller.setSipPassword("secret");
        controller.setSipServerPort(5060);
        controller.setSipLocalPort(5060);
        controller.setAuthenticationServerURL("");
    }

    private IPCCallController bind(BinderListener listener) throws Exception {
        // Goes straight to the binder from onBind instead of through bindService; once the
        // listener is added under "test", the tests find "INIT/SUCCESSFUL" already recorded.
        IPCCallController controller = IPCCallController.Stub.asInterface(mService.onBind(new Intent()));
        controller.addCallListener("test", listener);
        return controller;
    }

    @Test
    public void clientBindsAndTheServiceRegistersAsFarAsTheLicenceServerLets() throws Exception {
        // Maps CallService's component to the binder of the service made in setUp, so the
        // bindService that CallController issues connects to this instance.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, CallService.class), mService.onBind(new Intent()));
        CallController controller = new CallController(mApp, "main");
        ClientListener listener = new ClientListener();
        controller.addCallListener(listener);

        assertEquals(Result.SUCCESSFUL, controller.onCreate());
        idle();
        // Besides binding, the controller's onCreate starts CallService; the idle above delivered
        // the connection and the INIT report.
        assertEquals(CallService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("INIT/SUCCESSFUL"), listener.states);

        enterAccount(controller.getController());
        connectWifi();
        idleUntil(ServiceState.REGISTRATION_FAILED);
        // One more idle delivers the reports posted around the last transition before the list is
        // read.
        idle();
        // Licence check, SIP OPTIONS and then the authentication request, which fails on the empty URL.
        assertEquals(Arrays.asList("INIT/SUCCESSFUL", "STARTING/SUCCESSFUL", "FAILED/INVALID_PARAM"),
                listener.states);
    }

    @Test
    public void aStateAskedForWhileEnteringIsReportedAfterTheStepThatAskedForIt() throws Exception {
        BinderListener listener = new BinderListener();
        IPCCallController controller = bind(listener);

        // STOPPING_TO_CLEANUP's enter finds no SIP service to stop and cleans up, which asks for SERVICE_DOWN.
        controller.cleanup();

        // No looper is idled, so all three reports arrived during cleanup() itself; the step's
        // STOPPED report comes before the INIT/INVALID_STATE of the SERVICE_DOWN it asked for.
        assertEquals(Arrays.asList("INIT/SUCCESSFUL", "STOPPED/SUCCESSFUL", "INIT/INVALID_STATE"), listener.states);
        assertEquals(ServiceState.SERVICE_DOWN, mService.getServiceState());
        // The binder's state query agrees with the last report, INIT, as an int.
        assertEquals(ControllerState.INIT.toValue(), controller.getCallControllerState());
    }

    @Test
    public void leavingAStateUndoesWhatItsEnterStarted() throws Exception {
        BinderListener listener = new BinderListener();
        IPCCallController binder = bind(listener);
        enterAccount(binder);
        connectWifi();
        idleUntil(ServiceState.REGISTRATION_FAILED);
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // REGISTRATION_FAILED's enter set the retry alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Leaving REGISTRATION_FAILED for STOPPED must cancel that alarm, which the null check
        // below confirms.
        assertEquals(Result.SUCCESSFUL.toValue(), binder.stopRegister());

        assertEquals(ServiceState.STOPPED, mService.getServiceState());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("STOPPED/SUCCESSFUL", listener.states.get(listener.states.size() - 1));
    }

    @Test
    public void aRequestTheCurrentStateRefusesGetsInvalidState() throws Exception {
        BinderListener listener = new BinderListener();
        IPCCallController controller = bind(listener);

        // Without connectWifi, the service stays in NETWORK_DOWN after binding.
        assertEquals(ServiceState.NETWORK_DOWN, mService.getServiceState());
        assertEquals(Result.INVALID_STATE.toValue(), controller.connect("201", MediaType.AUDIO.toValue()));
        assertEquals(Result.INVALID_STATE.ordinal(), controller.startHold(1, 1));
        assertEquals(Result.INVALID_STATE.toValue(), controller.answer("201"));

        // A refused request changes nothing: the same state, no new controller report, and the
        // call still IDLE.
        assertEquals(ServiceState.NETWORK_DOWN, mService.getServiceState());
        assertEquals(Arrays.asList("INIT/SUCCESSFUL"), listener.states);
        assertEquals(CallConstants.CallState.IDLE.toValue(), controller.getCallState());
    }
}
