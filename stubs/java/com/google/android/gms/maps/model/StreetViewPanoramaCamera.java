// Stand-in for the Google Maps SDK StreetViewPanoramaCamera, for running the app here.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {
    public final float zoom, tilt, bearing;

    /**
     * The SDK normalizes bearing into [0, 360); this stores it unchanged.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private float bearing;

        public Builder bearing(float b) {
            bearing = b;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(0, 0, bearing);
        }
    }
}
