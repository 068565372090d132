// Stand-in for Google Play services' FusedLocationProviderApi, for running the app here. It hands
// on the fixes of Android's own LocationManager (GPS and network providers) on the main looper,
// while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient c) {
        return (LocationManager) c.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The request's interval and priority are never read. Every GPS and network fix is handed on
     * with no minimum time or distance, unlike Play services, which fuses fixes and spaces them as
     * the request asks.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        android.location.LocationListener a = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                if (client.isConnected()) listener.onLocationChanged(l);
                else lm.removeUpdates(this);
            }
        };
        active.put(listener, a);
        for (String p : PROVIDERS)
            if (lm.getAllProviders().contains(p)) lm.requestLocationUpdates(p, 0, 0f, a, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener a = active.remove(listener);
        if (a != null) manager(client).removeUpdates(a);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        for (String p : PROVIDERS) {
            Location l = lm.getAllProviders().contains(p) ? lm.getLastKnownLocation(p) : null;
            if (l != null) return l;
        }
        return null;
    }
}
