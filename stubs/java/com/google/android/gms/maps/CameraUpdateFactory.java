// Stand-in for the Google Maps SDK CameraUpdateFactory, for running the app here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Updates can be made before any map exists, unlike the Maps SDK, which throws until maps are
 * initialized.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng p) {
        return new CameraUpdate(p, Float.NaN, null, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng p, float zoom) {
        return new CameraUpdate(p, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(null, Float.NaN, b, padding);
    }
}
