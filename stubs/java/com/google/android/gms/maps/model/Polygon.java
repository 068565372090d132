// Stand-in for the Google Maps SDK Polygon, for running the app here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a copy of the options' points and its style in memory; remove only takes it out of the
 * map's polygon list.
 */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final boolean clickable;
    private int strokeColor, fillColor;
    private float strokeWidth;

    /** Made by GoogleMap.addPolygon; owner is the map's polygon list. */
    public Polygon(List<Polygon> owner, PolygonOptions o) {
        this.owner = owner;
        points = new ArrayList<>(o.points);
        strokeColor = o.strokeColor;
        fillColor = o.fillColor;
        strokeWidth = o.strokeWidth;
        clickable = o.clickable;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public boolean isClickable() {
        return clickable;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int c) {
        strokeColor = c;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int c) {
        fillColor = c;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float w) {
        strokeWidth = w;
    }

    public void remove() {
        owner.remove(this);
    }
}
