// Stand-in for Google Play services' availability check (host service, not rebuilt): the services are there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS; Play services may report missing or outdated services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The stand-in reports no error a user could resolve. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** The stand-in reports no error, so it has none to show. */
    public void showErrorNotification(Context context, int errorCode) {
    }
}
