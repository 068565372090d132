// Stand-in for the Google Maps SDK OnStreetViewPanoramaReadyCallback, for running the app here.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
