// Stand-in for Google Play services' LocationRequest, for running the app here. Its settings are
// accepted and ignored: every fix is handed on.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setInterval(long ms) {
        return this;
    }

    public LocationRequest setFastestInterval(long ms) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
