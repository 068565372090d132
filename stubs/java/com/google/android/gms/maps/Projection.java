// Stand-in for the Google Maps SDK Projection, for running the app here: plain Web Mercator,
// 256 px tiles times the display density, camera target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and screen pixels with Web Mercator centred on the camera target,
 * ignoring bearing and tilt, which the SDK's Projection applies to both conversions and to the
 * visible region.
 */
public final class Projection {
    private final double size, cx, cy;
    private final int w, h;

    Projection(LatLng target, float zoom, int w, int h, float density) {
        size = 256 * density * Math.pow(2, zoom);
        cx = x(target.longitude) * size;
        cy = y(target.latitude) * size;
        this.w = w;
        this.h = h;
    }

    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI))) - 90;
    }

    public Point toScreenLocation(LatLng p) {
        double dx = x(p.longitude) * size - cx;
        if (dx > size / 2) dx -= size;
        if (dx < -size / 2) dx += size;
        return new Point((int) Math.round(dx + w / 2.0), (int) Math.round(y(p.latitude) * size - cy + h / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        return at(p.x, p.y);
    }

    LatLng at(double px, double py) {
        return new LatLng(lat((cy + py - h / 2.0) / size), (cx + px - w / 2.0) / size * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nw = at(0, 0), se = at(w, h);
        return new VisibleRegion(new LatLngBounds(new LatLng(se.latitude, nw.longitude), new LatLng(nw.latitude, se.longitude)));
    }
}
