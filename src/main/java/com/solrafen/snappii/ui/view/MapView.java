/*
 * Hosts a Google MapFragment inside a RelativeLayout and draws supplied markers plus a
 * current-location dot. Subclasses call setMapData, which starts a MapRendering task: it shows a
 * progress dialog, looks up the device location in the background, then asks the fragment for its
 * map. onMapReady clears the map, adds one marker per MarkerOptions, adds the current-location
 * dot, and moves the camera to fit all of them. mapData and currentLoc are shared between these
 * steps, and the location must be set before getMapAsync is called.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class MapView extends RelativeLayout implements OnMapReadyCallback, GoogleMapListener {
    protected static final String TAG = MapView.class.getName();
    protected String controlId;
    protected SnappiiFrame frame;

    private GoogleMap googleMap;
    private MapFragment mapFragment;
    public MapView(Context context) {
        super(context);

        // The context must be an Activity, or this cast throws ClassCastException; its fragment
        // manager holds the map fragment.
        Activity activity = (Activity) getContext();
        // The inflated layout must contain R.id.map_container, which receives the fragment below.
        activity.getLayoutInflater().inflate(R.layout.google_maps, this, true);
        mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                activity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, mapFragment);
        // commit() is asynchronous, so the fragment is attached on a later pass of the main
        // thread, not right here.
        fragmentTransaction.commit();
    }

    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int mapType) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;
            if (googleMap == null) {
                Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"),
                        Toast.LENGTH_LONG).show();
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Clearing first removes the markers from earlier renders, so they are not
                // doubled.
                googleMap.clear();
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        // A long press hands the current map type to MapViewChangeListener, which
                        // acts on this view.
                        MapViewChangeListener changeListener = new MapViewChangeListener(MapView.this.googleMap.getMapType(), MapView.this);
                        changeListener.onClick(MapView.this);
                    }
                });

                if (mapData != null) {
                    Marker marker;
                    for (MarkerOptions markerOptions : mapData.getMarkerOptions()) {
                        marker = googleMap.addMarker(markerOptions);
                        // Every marker widens the bounds, so the camera move below fits them all.
                        builder.include(marker.getPosition());
                    }
                    googleMap.setOnInfoWindowClickListener(mapData.getOnInfoWindowClickListener(getContext()));
                }
                LatLng curLoc;
                if (currentLoc != null) {
                    curLoc = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                } else {
                    // Fixed fallback point used when no location could be found.
                    curLoc = new LatLng(40.716667, -74.000000); //New-York
                }

                // Including the current point means the bounds are never empty, so build() below
                // always has at least one point.
                builder.include(curLoc);
                // Add a blue dot
                MarkerOptions currentMarker = new MarkerOptions().position(curLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot));
                googleMap.addMarker(currentMarker);

                // The 50 px padding keeps markers at the edges off the map border.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            }
        } catch (Exception exc) {
            Log.e(TAG, "Nearby loading tab error on PostExecute", exc);
        }
    }

    /**
     * Stores the data for onMapReady and starts a fresh render task each call; a null mapData
     * draws only the current-location dot.
     */
    protected void setMapData(MapData mapData) {
        this.mapData = mapData;
        MapRendering mapRendering = new MapRendering();
        mapRendering.execute();
    }

    /**
     * Supplies the markers to draw and the handler for taps on their info windows.
     */
    public interface MapData{
        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context);
        List<MarkerOptions> getMarkerOptions();
    }
    private  MapData mapData;

    /**
     * Runs on the standard AsyncTask flow: onPreExecute and onPostExecute on the UI thread,
     * doInBackground on a worker thread.
     */
    protected class MapRendering extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show loader
            try {
                // Failures while showing the loader, such as a context that cannot show dialogs,
                // are only logged; dialog then stays null.
                dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }

        @Override
        protected String doInBackground(final String... args) {
            // The app-wide location is preferred; the last known GPS fix is the fallback, and it
            // too may be null.
            currentLoc = SnappiiApplication.getInstance().getLocation();
            if (currentLoc == null) {
                LocationManager locman = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                currentLoc = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

            // Map setup waits until currentLoc has been set by the step above, so onMapReady sees
            // it.
            mapFragment.getMapAsync(MapView.this);

            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }

    protected Location currentLoc = null;
}
