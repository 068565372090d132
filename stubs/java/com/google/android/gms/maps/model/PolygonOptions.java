// Stand-in for the Google Maps SDK PolygonOptions, for running the app here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects points and style, defaulting to a black 10 px stroke, transparent fill, not clickable.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int strokeColor = 0xff000000, fillColor;
    float strokeWidth = 10;
    boolean clickable;

    public PolygonOptions addAll(Iterable<LatLng> ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }

    public PolygonOptions strokeColor(int c) {
        strokeColor = c;
        return this;
    }

    public PolygonOptions fillColor(int c) {
        fillColor = c;
        return this;
    }

    public PolygonOptions strokeWidth(float w) {
        strokeWidth = w;
        return this;
    }

    public PolygonOptions clickable(boolean c) {
        clickable = c;
        return this;
    }
}
