// Stand-in for the Google Maps SDK StreetViewPanorama, for running the app here. It shows
// nothing; it keeps camera and position, and every position counts as a panorama without links.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder().build();
    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener listener;

    StreetViewPanorama() {
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    /** Reports the change to the listener on the main looper. */
    public void setPosition(LatLng p) {
        StreetViewPanoramaLocation l = location = new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], p, p.latitude + "," + p.longitude);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onStreetViewPanoramaChange(l);
        });
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener l) {
        listener = l;
    }
}
