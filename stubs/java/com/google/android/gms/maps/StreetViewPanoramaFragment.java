// Stand-in for the Google Maps SDK StreetViewPanoramaFragment (a framework fragment), for running
// the app here. Its view is a plain empty View.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues panorama callbacks until the view exists, then posts each to the main looper with the
 * fragment's single StreetViewPanorama, which draws nothing.
 */
@SuppressWarnings("deprecation")
public class StreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        ready();
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) ready();
    }

    private void ready() {
        Handler h = new Handler(Looper.getMainLooper());
        for (OnStreetViewPanoramaReadyCallback c : waiting) h.post(() -> c.onStreetViewPanoramaReady(panorama));
        waiting.clear();
    }
}
