// Stand-in for com.google.android.gms.iid.InstanceID of Google Play services (GCM), which is not
// served as a plain jar. A plain push service: each app instance gets its own token, a random UUID
// made on first request and kept in the app's own preferences until the app data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.iid.standin";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** One token per sender and scope; extras are not used. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        // The token is a local random UUID and no network request is made, so unlike the library
        // this getToken neither blocks nor throws IOException.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
