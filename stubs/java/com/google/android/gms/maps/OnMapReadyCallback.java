// Stand-in for the Google Maps SDK OnMapReadyCallback, for running the app here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
