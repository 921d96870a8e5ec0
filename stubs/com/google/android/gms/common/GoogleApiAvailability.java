// Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services (not
// served as a plain jar). The stand-in push service (gcm, iid) is part of the app, so it is always
// available and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * Always SUCCESS, whatever the device; the library checks whether Google Play services is
     * installed, enabled and current.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** An update is the one error the user can resolve; the service is never missing here. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /** Null for an error the user cannot resolve, as in the library. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("The push service needs an update (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
