package com.zennolor.MobileSoftphone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidkeystore.AndroidKeyStoreProvider;
import apiserver.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.Configurations;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of a phone for tests and the start: the device the app runs on, the task of its
 * activities, the API server stand-in, and what a user or an earlier run leaves. The application, the
 * screen, the shadows and the graphics mode are set once for every run in robolectric.properties; a test
 * makes one PhoneHost per test; {@link #close()} stops the API stand-in.
 */
public class PhoneHost {

    /** The app's application; the key store stand-in is in place before the app's code runs. */
    public static class Phone extends CoreApplication {
        @Override
        protected void attachBaseContext(Context base) {
            AndroidKeyStoreProvider.install();
            super.attachBaseContext(base);
        }
    }

    /**
     * Managed dialogs as the platform shows them: Robolectric's ShadowActivity.showDialog(id, args) calls
     * only onCreateDialog(id), so Android's own Activity code runs here instead (it calls
     * onCreateDialog(id, args)).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity mReal;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, mReal).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Direct.class, mReal).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, mReal).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, mReal).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void showDialog(int id);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    /** The SIP account of this phone: the SIP stand-in's server on this machine. */
    public static final String SIP_SERVER = "127.0.0.1";
    public static final String SIP_USER = "alice";
    public static final String SIP_EXTENSION = "201";

    public final Application app;
    private final File mScreens = new File("target/screens");
    /** Intents to other apps the app started, oldest first; they are recorded, not run. */
    public final List<Intent> otherApps = new ArrayList<>();
    /** The task's activities, the one shown last, and the intents that started them. */
    private final List<ActivityController<? extends Activity>> mTask = new ArrayList<>();
    private final List<Intent> mIntents = new ArrayList<>();
    /** The intent that made the task, and whether Home has put the task in the background. */
    private Intent mTaskIntent;
    private boolean mBackground;
    /** Intents of the app's activities started for a result. */
    private final Set<Intent.FilterComparison> mForResult = new HashSet<>();
    /**
     * How many of the services the app started and stopped have been seen, Robolectric's record of them and of
     * the services bound for real, and the host's hold on each service still started.
     */
    private int mServices;
    private int mStopped;
    private final Object mRecords = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    private final List<Intent.FilterComparison> mStoppedServices = ReflectionHelpers.getField(mRecords, "stoppedServices");
    private final Object mBoundServices = ReflectionHelpers.getField(mRecords, "realBoundServices");
    private final Map<ComponentName, ServiceConnection> mStarted = new HashMap<>();
    private ApiServer mApi;
    private static int sShots;

    /**
     * Sets up the device: codecs, a rear and a front camera, an arm64 CPU, external storage mounted, granted
     * permissions, services bound for real. No network yet.
     */
    public PhoneHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Services the app binds are created and bound for real, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "arm64-v8a", "armeabi-v7a" });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaCodecList.addCodec(avc("c2.android.avc.encoder", true));
        ShadowMediaCodecList.addCodec(avc("c2.android.avc.decoder", false));
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The user has granted what the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private static MediaCodecInfo avc(String name, boolean encoder) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(encoder)
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar })
                        .build())
                .build();
    }

    /** Wi-Fi comes up with this machine's loopback address (a sticky connectivity broadcast, as the system sends). */
    @SuppressWarnings("deprecation")
    public void networkUp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wm).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * The phone's own cellular call changes to state (TelephonyManager.CALL_STATE_*), as the system tells
     * it: to the telephony listeners and by the PHONE_STATE broadcast.
     */
    public void cellularCall(int state, String number) throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, number);
        String extra = state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                : state == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK
                : TelephonyManager.EXTRA_STATE_IDLE;
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        run();
    }

    /** The SIP account the user entered in the settings, stored before the app starts. */
    public void sipAccount() {
        Configurations.updateSettingInfo(app, Configurations.Server, SIP_SERVER);
        Configurations.updateSettingInfo(app, Configurations.SipDomain, SIP_SERVER);
        Configurations.updateSettingInfo(app, Configurations.SipUser, SIP_USER);
        Configurations.updateSettingInfo(app, Configurations.SipPassword, "secret");
        Configurations.updateSettingInfo(app, Configurations.SipExtension, SIP_EXTENSION);
    }

    /**
     * What an earlier successful authentication left, stored before the app starts as RegisterThread
     * stores it: the product type, hash key, a licence date 30 days ahead and the MPR id the SIP
     * stand-in's server answers to OPTIONS.
     */
    public void authenticatedBefore() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Configurations.updateSettingInfo(app, Configurations.ProductType, Configurations.ProductTypeOffice);
        Configurations.updateSettingInfo(app, Configurations.PanaHash, UUID.randomUUID().toString());
        Configurations.updateSettingInfo(app, Configurations.LicenseDate,
                format.format(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)));
        Configurations.updateSettingInfo(app, Configurations.PanaMprId,
                String.format("%016X", UUID.nameUUIDFromBytes((SIP_SERVER + ":5060").getBytes()).getMostSignificantBits()));
    }

    /**
     * Starts the API server stand-in for this phone and writes the app's privacy-policy URL, which no
     * screen sets. Its certificate is trusted as a user CA is: the JVM's trust store holds it from before
     * the first TLS connection on (the default trust store is read once). Call it before startApp.
     */
    public ApiServer api() throws Exception {
        if (mApi == null) {
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("apiserver", ApiServer.certificate());
                File file = File.createTempFile("trust", ".p12");
                file.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    trust.store(out, "trust".toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStorePassword", "trust");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("javax.net.ssl.trustStore", file.getPath());
            }
            mApi = ApiServer.start();
            // No screen sets the privacy-policy URL; it is written to the app's call settings.
            Configurations.updateSettingInfo(app, Configurations.PrivatePolicyServerURL, mApi.url(ApiServer.PRIVATE_POLICY_PATH));
        }
        return mApi;
    }

    /**
     * Points the app at the API stand-in through its own settings: on MainActivity's dial pad the hidden
     * code *#*#*#*#*# shows the debug boxes, whose button sets the authentication and push URLs.
     */
    public void pointAtApi() throws Exception {
        ApiServer api = api();
        tap(top().getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        for (int i = 0; i < 5; i++) {
            tap(top().findViewById(R.id.button_star));
            tap(top().findViewById(R.id.button_sharp));
        }
        ((EditText) top().findViewById(R.id.debugBox1)).setText(api.url(ApiServer.AUTH_PATH));
        ((EditText) top().findViewById(R.id.debugBox2)).setText(api.url(ApiServer.PUSH_PATH));
        tap(top().findViewById(R.id.button_debug));
        shot("debug_urls");
        back();
    }

    /** Launches the app as the launcher does, accepts the policy and returns the MainActivity shown. */
    public MainActivity startAccepted() throws Exception {
        startApp();
        acceptPolicy();
        return (MainActivity) top();
    }

    /** Taps the policy's check box and accept button (PrivatePolicyActivity shown). */
    public void acceptPolicy() throws Exception {
        tap(top().findViewById(R.id.private_policy_checkbox));
        tap(top().findViewById(R.id.private_policy_agree));
    }

    /**
     * A registered phone: SIP account and an earlier authentication stored, the app started, the policy
     * accepted, the app pointed at the API stand-in, the network up; waits for the controller's IDLE.
     */
    public MainActivity startRegistered() throws Exception {
        api();
        sipAccount();
        authenticatedBefore();
        startApp();
        acceptPolicy();
        pointAtApi();
        networkUp();
        MainActivity main = (MainActivity) top();
        if (!waitFor(() -> main.getCallController().getCallControllerState() == ControllerState.IDLE)) {
            throw new IllegalStateException("PhoneHost: not registered");
        }
        return main;
    }

    public void close() {
        if (mApi != null) {
            mApi.stop();
        }
    }

    /** Launches the app as the launcher does and lets it run. */
    public void startApp() throws Exception {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run();
    }

    /** Runs the main looper without moving its clock. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone run for two seconds, starting the activities asked for meanwhile. */
    public void run() throws Exception {
        run(2000);
    }

    /** Lets the phone run for ms of its clock (a tenth of that in real time, for the app's own threads). */
    public void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            step(10, 100);
        }
    }

    /** Lets the phone run until done says so, ten seconds at most; false if it never did. */
    public boolean waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step(50, 50);
        }
        return done.getAsBoolean();
    }

    /** Real time for the app's own threads, then time on the phone's clock for its main looper. */
    private void step(long realMs, long clockMs) throws Exception {
        Thread.sleep(realMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
        ShadowActivity.IntentForResult asked;
        while (top() != null && (asked = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (asked.requestCode >= 0) {
                mForResult.add(new Intent.FilterComparison(asked.intent));
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        List<Intent> services = shadowOf(app).getAllStartedServices();
        for (; mServices < services.size(); mServices++) {
            startService(services.get(mServices));
        }
        for (; mStopped < mStoppedServices.size(); mStopped++) {
            ServiceConnection hold = mStarted.remove(mStoppedServices.get(mStopped).getIntent().getComponent());
            if (hold != null) {
                ReflectionHelpers.callInstanceMethod(mBoundServices, "unbind", ClassParameter.from(ServiceConnection.class, hold));
            }
        }
        closeFinished(null);
    }

    /**
     * Runs a service the app started, as the system does: an IntentService's own worker thread handles the
     * intent; another service is created unless it runs and keeps running with no clients until the app
     * stops it (Robolectric runs a service only while bound, so the host holds a binding of its own, which
     * the app's records of started services and connections don't show).
     */
    private void startService(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            System.out.println("PhoneHost: service " + type.getName());
            Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
        } else if (!mStarted.containsKey(intent.getComponent())) {
            ServiceConnection hold = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            ReflectionHelpers.callInstanceMethod(mBoundServices, "tryBind",
                    ClassParameter.from(Intent.class, intent), ClassParameter.from(int.class, Context.BIND_AUTO_CREATE),
                    ClassParameter.from(ServiceConnection.class, hold), ClassParameter.from(Executor.class, (Executor) Runnable::run));
            mStarted.put(intent.getComponent(), hold);
        }
    }

    /** Starts the activity of intent over the shown one, as the system does. */
    @SuppressWarnings("unchecked")
    public void launch(Intent intent) throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("PhoneHost: not an activity of the app, left alone: " + intent);
            otherApps.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && !mTask.isEmpty()) {
            // The app's task exists: it comes to the front as it is for the intent that made it; another
            // activity is started over it, marked as brought to the front when the task was in the background.
            if (intent.filterEquals(mTaskIntent)) {
                if (mBackground) {
                    mTask.get(mTask.size() - 1).restart().resume();
                    mBackground = false;
                }
                return;
            }
            if (mBackground) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
        }
        ActivityInfo info = pm.getActivityInfo(component, 0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                info.targetActivity != null ? info.targetActivity : info.name);
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The activities above the target's instance finish; a target that is not single-top finishes too
            // and is made anew, a single-top one is brought back with the intent.
            int at = mTask.size() - 1;
            while (at >= 0 && mTask.get(at).get().getClass() != type) {
                at--;
            }
            for (int i = mTask.size() - 1; at >= 0 && i >= (singleTop ? at + 1 : at); i--) {
                mTask.get(i).get().finish();
            }
            if (singleTop && at >= 0 && at < mTask.size() - 1) {
                closeFinished(intent);
                return;
            }
        }
        ActivityController<? extends Activity> shown = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        if (shown != null && shown.get().getClass() == type && singleTop) {
            shown.newIntent(intent);
            return;
        }
        System.out.println("PhoneHost: " + type.getName());
        if (mTask.isEmpty()) {
            mTaskIntent = intent;
        }
        // An activity that Home stopped stays stopped under the new one.
        ActivityController<? extends Activity> below = mBackground ? null : shown;
        mBackground = false;
        if (below != null) {
            below.pause();
        }
        mTask.add(Robolectric.buildActivity(type, intent).setup());
        mIntents.add(intent);
        if (below != null) {
            below.stop();
        }
        idle();
    }

    /**
     * Destroys the activities that finished; the one below a finished top is brought back once (given
     * newIntent first when it is not null).
     */
    private void closeFinished(Intent newIntent) {
        ActivityController<? extends Activity> shown = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        for (int i = mTask.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mTask.get(i);
            if (controller.get().isFinishing()) {
                if (controller == shown) {
                    controller.pause();
                }
                controller.stop().destroy();
                mTask.remove(i);
                Intent intent = mIntents.remove(i);
                if (i > 0 && mForResult.remove(new Intent.FilterComparison(intent))) {
                    // Started for a result: the asker below gets it, as the system hands it back.
                    shadowOf(mTask.get(i - 1).get()).receiveResult(intent, shadowOf(controller.get()).getResultCode(),
                            shadowOf(controller.get()).getResultIntent());
                }
            }
        }
        if (!mTask.isEmpty() && mTask.get(mTask.size() - 1) != shown) {
            ActivityController<? extends Activity> back = mTask.get(mTask.size() - 1).restart();
            if (newIntent != null) {
                back.newIntent(newIntent);
            }
            back.resume();
        }
    }

    /** The activity shown, or null when the task is empty (the app closed). */
    public Activity top() {
        return mTask.isEmpty() ? null : mTask.get(mTask.size() - 1).get();
    }

    /** The phone is turned: the shown activity is made anew, as a configuration change does. */
    public void rotate() {
        mTask.get(mTask.size() - 1).recreate();
    }

    public void tap(View view) throws Exception {
        if (!shadowOf(view).checkedPerformClick()) {
            throw new IllegalStateException("PhoneHost: no tap on " + view);
        }
        run();
    }

    /** The user presses Home: the shown activity is paused and stopped, the app is in the background. */
    public void home() throws Exception {
        mTask.get(mTask.size() - 1).pause().stop();
        mBackground = true;
        run();
    }

    /**
     * The user taps notification: its content intent starts an activity, or, a broadcast, reaches each manifest
     * receiver whose filter matches its action, categories and data (Robolectric matches by action alone).
     */
    public void tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        if (shadowOf(notification.contentIntent).isActivity()) {
            launch(intent);
        } else {
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance())
                        .onReceive(app, intent);
            }
        }
        run();
    }

    /** Answers an intent to another app that the shown activity started for a result. */
    public void reply(Intent request, int resultCode, Intent data) throws Exception {
        shadowOf(top()).receiveResult(request, resultCode, data);
        run();
    }

    /** A key pressed and let go on the shown activity. */
    public void key(int keyCode) throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run();
    }

    public void back() throws Exception {
        key(KeyEvent.KEYCODE_BACK);
    }

    /** The dialog shown over the app (the last one shown that is still up), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Writes target/screens/NN-name.png: what the shown activity draws, with the shown dialog over it. */
    public void shot(String name) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        mScreens.mkdirs();
        File file = new File(mScreens, String.format("%02d-%s.png", ++sShots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PhoneHost: " + file + " (" + top().getClass().getSimpleName() + ")");
    }
}
