/*
 * Runs one scripted session from a cold start to the refused authentication. Each step depends on
 * the screen the previous step left on top, so the order of the calls must stay as it is.
 */
package com.zennolor.MobileSoftphone;

import android.app.AlertDialog;
import android.content.DialogInterface;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric as the phone that runs the app. It does the host's part only, through
 * PhoneHost (src/test): it sets up the device, starts the API server stand-in and stores the phone's
 * SIP account (the SIP stand-in's server on this machine), launches the manifest's launcher activity
 * with its launcher intent, starts each activity the app asks for as the system would, and writes a PNG
 * of each screen it shows to target/screens/. Then it taps what a user taps: the policy's check box and
 * accept button, on MainActivity each menu button with Back after each, and the hidden dial code
 * *#*#*#*#*# whose debug button points the app at the API stand-in. The Wi-Fi comes up, the app
 * registers, and the licence server's stand-in refuses it.
 *
 * Not a test: it lives outside src/test, so `mvn test` does not run it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PhoneHost host = new PhoneHost();
        ApiServer api = host.api();
        host.sipAccount();

        // The app opens from the package manager's launch intent. The shot after host.run()
        // expects the policy screen, so run() must let the splash finish first.
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.shot("splash");
        host.run();
        host.shot("private_policy");
        host.acceptPolicy();
        host.shot("main");

        // names and icons are parallel arrays: entry i is the menu button tagged icons[i] and the
        // shot name for the screen it opens, so both must keep the same length and order.
        String[] names = { "dial_pad", "contacts", "history", "recordings", "settings" };
        int[] icons = { R.drawable.mim_dial, R.drawable.mim_contacts_main, R.drawable.mim_history,
                R.drawable.mim_record, R.drawable.ic_settings_white_24dp };
        for (int i = 0; i < names.length; i++) {
            host.tap(host.top().getWindow().getDecorView().findViewWithTag(icons[i]));
            host.shot(names[i]);
            // host.dialog() is null when no dialog is up. Dismissing a dialog before back() lets
            // each pass start again from MainActivity.
            if (host.dialog() != null) {
                // A message shown on the first visit: the user reads it and taps OK.
                host.tap(((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            }
            host.back();
        }
        host.shot("main_again");

        host.pointAtApi();
        host.networkUp();
        // Waits until the app has sent an authentication request to the API server and a dialog is
        // showing. Checking both keeps the next shot from being taken before either has happened.
        host.waitFor(() -> !api.requests("authentication").isEmpty() && host.dialog() != null);
        host.run();
        host.shot("registration_failed");
        // Under the registration's failure dialog: the licence server's refusal.
        host.tap(((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        host.shot("authentication_refused");
        host.close();
    }
}
