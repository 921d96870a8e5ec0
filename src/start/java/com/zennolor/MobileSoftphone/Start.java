package com.zennolor.MobileSoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidkeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The start: Robolectric as the phone that runs the app. It does the host's part only: it sets up
 * the device (the key store stand-in, AVC codecs, the permissions the user grants), launches the
 * manifest's launcher activity with its launcher intent, lets the main looper run, starts each
 * activity the app asks for as the system would, and writes a PNG of each screen it shows to
 * target/screens/ (or -Dscreens.dir). Then it taps what a user taps: the policy's check box and accept button, and on
 * MainActivity each menu button, with Back after each.
 *
 * Not a test: it lives outside src/test, so `mvn test` does not run it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Phone.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The app's application; the key store stand-in is in place before the app's code runs. */
    public static class Phone extends CoreApplication {
        @Override
        protected void attachBaseContext(Context base) {
            AndroidKeyStoreProvider.install();
            super.attachBaseContext(base);
        }
    }

    private final File mScreens = new File(System.getProperty("screens.dir", "target/screens"));
    /** The task's activities, the one shown last. */
    private final List<ActivityController<? extends Activity>> mTask = new ArrayList<>();
    private Application mApp;
    private int mShots;

    @Test
    public void start() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        setUpPhone();
        mScreens.mkdirs();

        launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        shot("splash");
        run();
        shot("private_policy");
        tap(top().findViewById(R.id.private_policy_checkbox));
        tap(top().findViewById(R.id.private_policy_agree));
        shot("main");

        String[] names = { "dial_pad", "contacts", "history", "recordings", "settings" };
        int[] icons = { R.drawable.mim_dial, R.drawable.mim_contacts_main, R.drawable.mim_history,
                R.drawable.mim_record, R.drawable.ic_settings_white_24dp };
        for (int i = 0; i < names.length; i++) {
            tap(top().getWindow().getDecorView().findViewWithTag(icons[i]));
            shot(names[i]);
            back();
        }
        shot("main_again");
    }

    private void setUpPhone() throws Exception {
        // Services the app binds are created and bound for real, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaCodecList.addCodec(avc("c2.android.avc.encoder", true));
        ShadowMediaCodecList.addCodec(avc("c2.android.avc.decoder", false));
        // The user has granted what the app asks for.
        shadowOf(mApp).grantPermissions(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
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

    /** Lets the phone run for two seconds, starting the activities asked for meanwhile. */
    private void run() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
                launch(intent);
            }
            closeFinished();
        }
    }

    /** Starts the activity of intent over the shown one, as the system does. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        PackageManager pm = mApp.getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            System.out.println("Start: not an activity of the app, left alone: " + intent);
            return;
        }
        ActivityInfo info = pm.getActivityInfo(component, 0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                info.targetActivity != null ? info.targetActivity : info.name);
        ActivityController<? extends Activity> shown = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        if (shown != null && shown.get().getClass() == type && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            shown.newIntent(intent);
            return;
        }
        System.out.println("Start: " + type.getName());
        if (shown != null) {
            shown.pause();
        }
        mTask.add(Robolectric.buildActivity(type, intent).setup());
        if (shown != null) {
            shown.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the activities that finished; the one below a finished top is shown again. */
    private void closeFinished() {
        for (int i = mTask.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mTask.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == mTask.size() - 1;
                if (top) {
                    controller.pause();
                }
                controller.stop().destroy();
                mTask.remove(i);
                if (top && !mTask.isEmpty()) {
                    mTask.get(mTask.size() - 1).restart().start().resume();
                }
            }
        }
    }

    private Activity top() {
        return mTask.get(mTask.size() - 1).get();
    }

    private void tap(View view) throws Exception {
        if (!shadowOf(view).checkedPerformClick()) {
            throw new IllegalStateException("Start: no tap on " + view);
        }
        run();
    }

    private void back() throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run();
    }

    /** Writes what the shown activity's window draws. */
    private void shot(String name) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(mScreens, String.format("%02d-%s.png", ++mShots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + file + " (" + top().getClass().getSimpleName() + ")");
    }
}
