/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose served AARs need the
 * Play services app and its map renderer, which no machine here has. The map draws nothing: it
 * keeps the markers, circles, lines, camera and listeners it is given.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private FrameLayout view;
    private GoogleMap map;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xcc, 0xe5, 0xcc));
        return view;
    }

    /** The map, once the fragment's view exists; null before. */
    public GoogleMap getMap() {
        if (map == null && view != null) {
            map = new GoogleMap(view);
        }
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getMap() != null) {
                    callback.onMapReady(map);
                } else {
                    new Handler(Looper.getMainLooper()).post(this);
                }
            }
        });
    }
}
