// Stand-in for Google Play services' ConnectionResult, for running the app here. Connections made
// here never fail, so no result is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
