// Stand-in for the Google Maps SDK SupportMapFragment, for running the app here. Its view is a
// plain View that draws nothing and passes its touches to the fragment's GoogleMap.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        map.view = new View(inflater.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                return map.onTouch(e);
            }
        };
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        ready();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) ready();
    }

    private void ready() {
        Handler h = new Handler(Looper.getMainLooper());
        for (OnMapReadyCallback c : waiting) h.post(() -> c.onMapReady(map));
        waiting.clear();
    }
}
