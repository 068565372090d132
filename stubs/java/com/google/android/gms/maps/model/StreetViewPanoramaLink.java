// Stand-in for the Google Maps SDK StreetViewPanoramaLink, for running the app here.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLink {
    public String panoId;
    public float bearing;
}
