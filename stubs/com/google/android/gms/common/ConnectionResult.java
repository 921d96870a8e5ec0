// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (not served
// as a plain jar): the result codes the app compares with, with the library's values.
package com.google.android.gms.common;

/**
 * Only two result codes are kept here; the library's class defines many more.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
