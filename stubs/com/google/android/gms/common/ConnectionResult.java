// Stand-in for Google Play services' connection result codes (host service, not rebuilt).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
