// Stand-in for the Google Maps SDK UiSettings, for running the app here. Only scroll gestures
// matter (they let a drag on the map view pan the camera); the rest are accepted and ignored.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scroll = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean b) {
        scroll = b;
    }

    public void setZoomGesturesEnabled(boolean b) {
    }

    public void setTiltGesturesEnabled(boolean b) {
    }

    public void setCompassEnabled(boolean b) {
    }

    public void setMapToolbarEnabled(boolean b) {
    }
}
