package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

/**
 * Map fragment of the advanced map control. It asks for its map when created and reports the map
 * once, while started, to the created-listener. Marker and info-window listeners may be set before
 * the map exists; they are attached to it when it arrives. The fragment remembers the marker whose
 * info window was opened last, so hideInfoWindow can close it.
 */
public class SMapFragment extends MapFragment implements OnMapReadyCallback {

    public interface OnMapCreatedListener {
        void mapCreated(GoogleMap map);
    }

    private GoogleMap map;
    private OnMapCreatedListener mapCreatedListener;
    private boolean started = false;
    private boolean mapCreatedReported = false;

    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private Marker markerWithInfoWindow;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map arrives later through onMapReady.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // A new map instance is reported again even if an earlier one was.
        mapCreatedReported = false;
        // The wrappers read the listener fields at call time, so listeners set later take effect
        // without re-registering.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
                if (!consumed) {
                    // Not consumed: the map opens the marker's info window.
                    markerWithInfoWindow = marker;
                }
                return consumed;
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // The map asks getInfoWindow first for every info window it opens. Recording the
                // marker here also catches windows opened by code.
                markerWithInfoWindow = marker;
                return infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            }
        });
        // This may be null if no listener has been set yet. A later setter pushes its listener to
        // the map directly.
        map.setOnInfoWindowClickListener(infoWindowClickListener);
        reportMapCreated();
    }

    /**
     * Called when the hosting view is shown; a map that is already there is reported now.
     */
    public void start() {
        started = true;
        reportMapCreated();
    }

    /**
     * Called when the hosting view goes away; the map is not reported until the next start.
     */
    public void stop() {
        started = false;
    }

    public void setMapCreatedListener(OnMapCreatedListener mapCreatedListener) {
        this.mapCreatedListener = mapCreatedListener;
        // The new listener is told at once only if the map is ready, the fragment is started and
        // this map was not yet reported.
        reportMapCreated();
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener infoWindowClickListener) {
        this.infoWindowClickListener = infoWindowClickListener;
        if (map != null) {
            map.setOnInfoWindowClickListener(infoWindowClickListener);
        }
    }

    /**
     * The pins' height is not needed here: MapWrapperLayout places the info window above the pin.
     */
    public void setMarkerHeight(int markerHeight) {
    }

    /**
     * Closes the info window opened last, if any.
     */
    public void hideInfoWindow() {
        if (markerWithInfoWindow != null) {
            markerWithInfoWindow.hideInfoWindow();
            // Cleared so that a second call does nothing.
            markerWithInfoWindow = null;
        }
    }

    private void reportMapCreated() {
        // Each map is reported at most once. A start after stop does not report the same map
        // again.
        if (started && map != null && mapCreatedListener != null && !mapCreatedReported) {
            mapCreatedReported = true;
            mapCreatedListener.mapCreated(map);
        }
    }
}
