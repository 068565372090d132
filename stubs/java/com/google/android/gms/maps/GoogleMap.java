// Stand-in for the Google Maps SDK GoogleMap, for running the app here. Nothing is drawn: the map
// keeps its markers, polygons and camera, and turns touches on its view (SupportMapFragment's)
// into the listeners' calls: a tap (ACTION_UP) hits the nearest marker within 24 dp of its
// position, else a clickable polygon (when a polygon listener is set), else it is a map click;
// a drag pans the camera (REASON_GESTURE). Camera moves report idle on the main looper.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1, REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings ui = new UiSettings();
    View view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2, downX, downY;
    private boolean dragging;
    private Runnable pending;
    private CancelableCallback pendingCallback;
    private OnMapClickListener mapClick;
    private OnMarkerClickListener markerClick;
    private OnPolygonClickListener polygonClick;
    private OnCameraIdleListener idle;
    private OnCameraMoveStartedListener moveStarted;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(markers, o);
        markers.add(m);
        return m;
    }

    public Polygon addPolygon(PolygonOptions o) {
        Polygon p = new Polygon(polygons, o);
        polygons.add(p);
        return p;
    }

    /** Stand-in only: the markers now on the map, for tests. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the polygons now on the map, for tests. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /**
     * The type is ignored and nothing is drawn, unlike the SDK, which changes the tiles shown.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return ui;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width(), height(), dm().density);
    }

    // Before layout the view has no size; the display's size stands in for it then.
    private DisplayMetrics dm() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : dm().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : dm().heightPixels;
    }

    public void moveCamera(CameraUpdate u) {
        animateCamera(u, null);
    }

    public void animateCamera(CameraUpdate u) {
        animateCamera(u, null);
    }

    /**
     * The camera jumps to its end at once, so getCameraPosition reports the new target before
     * onFinish or idle run. In the SDK an animation passes through in-between positions over time.
     */
    public void animateCamera(CameraUpdate u, CancelableCallback callback) {
        cancelPending();
        if (u.bounds != null) {
            LatLngBounds b = u.bounds;
            double tile = 256 * dm().density;
            double x1 = Projection.x(b.southwest.longitude), x2 = Projection.x(b.northeast.longitude);
            double y1 = Projection.y(b.northeast.latitude), y2 = Projection.y(b.southwest.latitude);
            if (x2 < x1) x2 += 1;
            zoom = clamp(Math.log(Math.min(Math.max(1, width() - 2 * u.padding) / ((x2 - x1) * tile),
                    Math.max(1, height() - 2 * u.padding) / ((y2 - y1) * tile))) / Math.log(2));
            target = new LatLng(Projection.lat((y1 + y2) / 2), (x1 + x2) / 2 * 360 - 180);
        } else {
            target = u.target;
            if (!Float.isNaN(u.zoom)) zoom = clamp(u.zoom);
        }
        started(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        postIdle(callback);
    }

    private static float clamp(double z) {
        return (float) Math.max(2, Math.min(21, z));
    }

    private void cancelPending() {
        if (pending == null) return;
        handler.removeCallbacks(pending);
        CancelableCallback c = pendingCallback;
        pending = null;
        pendingCallback = null;
        if (c != null) c.onCancel();
    }

    private void started(int reason) {
        if (moveStarted != null) moveStarted.onCameraMoveStarted(reason);
    }

    private void postIdle(CancelableCallback callback) {
        pendingCallback = callback;
        pending = () -> {
            pending = null;
            pendingCallback = null;
            if (callback != null) callback.onFinish();
            if (idle != null) idle.onCameraIdle();
        };
        handler.post(pending);
    }

    /**
     * Only one-finger pan and tap are handled. Pinch and double-tap zoom, rotation and tilt do
     * nothing here, unlike the SDK.
     */
    boolean onTouch(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ui.scroll && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    cancelPending();
                    started(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    Point c = getProjection().toScreenLocation(target);
                    target = getProjection().at(c.x + downX - x, c.y + downY - y);
                    downX = x;
                    downY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) postIdle(null);
                else tap(x, y);
                dragging = false;
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection p = getProjection();
        Marker hit = null;
        // A hit is judged by distance from the marker's position, not by its icon's bounds as in
        // the SDK.
        double best = 24 * dm().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            Point s = p.toScreenLocation(m.getPosition());
            double d = Math.hypot(s.x - x, s.y - y);
            if (d < best || hit != null && d == best && m.getZIndex() > hit.getZIndex()) {
                hit = m;
                best = d;
            }
        }
        if (hit != null) {
            // The listener's return value is ignored. When it returns false, the SDK also centres
            // the camera on the marker and shows its info window; neither happens here.
            if (markerClick != null) markerClick.onMarkerClick(hit);
            return;
        }
        LatLng at = p.at(x, y);
        if (polygonClick != null) {
            for (int i = polygons.size() - 1; i >= 0; i--) {
                Polygon g = polygons.get(i);
                if (g.isClickable() && contains(g.getPoints(), at)) {
                    polygonClick.onPolygonClick(g);
                    return;
                }
            }
        }
        if (mapClick != null) mapClick.onMapClick(at);
    }

    private static boolean contains(List<LatLng> ps, LatLng q) {
        boolean in = false;
        double qy = Projection.y(q.latitude);
        for (int i = 0, j = ps.size() - 1; i < ps.size(); j = i++) {
            LatLng a = ps.get(i), b = ps.get(j);
            double ay = Projection.y(a.latitude), by = Projection.y(b.latitude);
            if ((ay > qy) != (by > qy) && q.longitude < (b.longitude - a.longitude) * (qy - ay) / (by - ay) + a.longitude) in = !in;
        }
        return in;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClick = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClick = l;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener l) {
        polygonClick = l;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener l) {
        idle = l;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) {
        moveStarted = l;
    }
}
