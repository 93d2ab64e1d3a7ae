/*
 * Lets the user pick a point on a Google map and returns it to the host activity as an activity
 * result. onCreateView sets the starting position and map type and wires the buttons. The map
 * arrives asynchronously in onMapReady, which stores it and calls renderMap to apply the type,
 * place a star marker and listen for map taps. Map taps and addresses picked in
 * CustomLocationDialog both go through setCurrentPosition, which moves the single marker. Done
 * snapshots the map to a JPEG file and finishes with buildIntentResult's extras; Cancel finishes
 * with RESULT_CANCELED.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.ui.activities.settings.CustomLocationDialog;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationInputFragment extends SnappiiBaseFragment implements OnMapReadyCallback, GoogleMapListener {

    /**
     * The single marker for the chosen point; it is created on first use and moved after that.
     */
    private Marker marker;
    private int mapType;
    private LatLng currentPosition = null;
    /**
     * Lets onResume skip the initial resume, because the camera is first positioned by renderMap
     * once the map is ready.
     */
    private boolean firstRun = true;
    private GoogleMap googleMap;
    private static final String TAG = LocationInputFragment.class.getSimpleName();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to request 248 replaces the position, and missing extras are
        // read as 0. The marker is not moved here; onResume, which follows once the fragment is
        // shown again, moves the marker and the camera.
        if (requestCode == 248) {
            if (resultCode == Activity.RESULT_OK) {
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                currentPosition = new LatLng(latitude, longitude);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view =  inflater.inflate(R.layout.location_input, container, false);

        try {
            Bundle arguments = getArguments();
            Location l = SnappiiApplication.getInstance().getLocation();
            // Falls back to (0, 0) when the application has no location yet.
            currentPosition = l != null ? new LatLng(l.getLatitude(), l.getLongitude()) : new LatLng(0d, 0d);

            double longitude = 0, latitude = 0;
            try {
                if (arguments != null) {
                    longitude = arguments.getDouble("longitude");
                    latitude = arguments.getDouble("latitude");
                }

                // Both coordinates must be nonzero to override the device location; for example,
                // latitude 44.0 with longitude 0 keeps the device location.
                if (longitude != 0 && latitude != 0) {
                    currentPosition = new LatLng(latitude, longitude);
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            mapType = GoogleMap.MAP_TYPE_NORMAL;

            if (arguments != null) {
                mapType = arguments.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
            }

            MapFragment mapFragment = getMapFragment();

            // googleMap stays null until onMapReady runs, so Done checks for it and the other
            // button handlers below assume the map has loaded before they are tapped.
            mapFragment.getMapAsync(this);

            // If the map never became ready, Done only shows a toast and leaves the activity open.
            SystemButton btnDone = (SystemButton) view.findViewById(R.id.btn_done);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (googleMap == null) {
                        Toast.makeText(getActivity(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            FileManager fm = SnappiiApplication.getInstance().getFileManager();
                            Activity activity = getActivity();

                            try {
                                // Each snapshot is named after the current time in milliseconds,
                                // with a jpg extension, in the location storage area, so every tap
                                // on Done writes a new file.
                                File f = fm.fileToStorage("location",
                                        Long.toString(System.currentTimeMillis()),
                                        "jpg");

                                FileOutputStream out = new FileOutputStream(f);
                                // 100 is the highest JPEG quality setting.
                                bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
                                Uri formatted = Uri.fromFile(f);
                                Intent intent = buildIntentResult(currentPosition, mapType, formatted);

                                activity.setResult(Activity.RESULT_OK, intent);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                                // A failed write still finishes the activity below, but with
                                // RESULT_CANCELED and no extras.
                                activity.setResult(Activity.RESULT_CANCELED);
                            }

                            activity.finish();
                        }
                    });
                }
            });

            SystemButton btnCancel = (SystemButton)view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activtiy = LocationInputFragment.this.getActivity();
                    activtiy.setResult(Activity.RESULT_CANCELED);
                    activtiy.finish();
                }
            });

            SystemButton btnMapView = (SystemButton)view.findViewById(R.id.btn_map_view);
            // The fragment is handed over as the GoogleMapListener, whose getGoogleMap and
            // setGoogleMapType below give the listener access to the map and to the stored type.
            MapViewChangeListener l1 = new MapViewChangeListener(mapType, this);
            btnMapView.setOnClickListener(l1);

            SystemButton buttonChoose = (SystemButton)view.findViewById(R.id.btn_choose);
            buttonChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomLocationDialog dialog = new CustomLocationDialog(getActivity());
                    dialog.setListener(new CustomLocationDialog.CustomLocationDialogListener() {
                        @Override
                        public void onCustomLocationDialogAddressSelected(Address address) {
                            setCurrentPosition(new LatLng(address.getLatitude(), address.getLongitude()));
                            // Zoom level 13 matches the level used by renderMap and onResume.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
                        }
                    });
                    dialog.show();
                }
            });

            localize(view);

        } catch (Exception exc) {
            Log.e(TAG, "On location input", exc);
        }
        return view;
    }

    private MapFragment getMapFragment() {

        MapFragment mapFragment ;
        Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
         Log.d(TAG, "release: " + Build.VERSION.RELEASE);

        FragmentManager fm ;

        // Below API 21 the map fragment is looked up through getFragmentManager; from API 21 on,
        // through this fragment's child manager. R.id.map_fragment has to be found in whichever
        // manager is chosen.
        if (Build.VERSION.SDK_INT < 21) {
            Log.d(TAG, "using getFragmentManager");
            fm = getFragmentManager();
        } else {
            Log.d(TAG, "using getChildFragmentManager");
            fm = getChildFragmentManager();
        }
        mapFragment = (MapFragment) fm.findFragmentById(R.id.map_fragment);
        return  mapFragment;
    }

    private void renderMap() {
        if (googleMap == null) {
            Toast.makeText(getActivity(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
        } else {
            googleMap.setMapType(mapType);

            // Each map tap becomes the new chosen point and moves the marker there.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    setCurrentPosition(latLng);
                }
            });

            if (currentPosition != null) {
                marker = addMarker(currentPosition);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
            }
        }
    }

    /**
     * Needs the map to be ready, because creating the first marker goes through googleMap.
     */
    private void setCurrentPosition(LatLng latLng) {
        currentPosition = latLng;
        if (marker != null)
            marker.setPosition(latLng);
        else
            marker = addMarker(currentPosition);
    }

    /**
     * An anchor of (0.5, 0.5) centers the star icon on the point instead of hanging it above the
     * point.
     */
    public Marker addMarker(LatLng latLng) {
        return googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
    }

    private void localize(View view) {
        ViewUtils.localizeView(view, R.id.btn_done, "doneButton");
        ViewUtils.localizeView(view, R.id.btn_cancel, "cancelButton");
        ViewUtils.localizeView(view, R.id.btn_map_view, "mapButton");
        ViewUtils.localizeView(view, R.id.btn_choose, "chooseLocationMessage");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstRun)
            firstRun = false;
        else {
            // Later resumes, such as after an activity result, move the marker and camera to
            // currentPosition. The application's location is used only if no position is set, and
            // nothing happens before the map is ready.
            Location l =SnappiiApplication.getInstance().getLocation();
            if (googleMap != null) {
                if (currentPosition == null)
                    currentPosition = new LatLng(l.getLatitude(), l.getLongitude());
                if (marker != null)
                    marker.setPosition(currentPosition);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
            }
        }
    }

    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int mapType) {
        this.mapType = mapType;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
            this.googleMap = googleMap;
            renderMap();

    }

    /**
     * Builds the Done result: the coordinates, the map type, the snapshot's file URI as a string,
     * and a street address looked up through LocationUtils from the same coordinates.
     */
    public static Intent buildIntentResult(LatLng latLng, int mapType, Uri uri) {
        Intent data = new Intent();

        data.putExtra("longitude", latLng.longitude);
        data.putExtra("latitude", latLng.latitude);
        data.putExtra("mapType", mapType);
        data.putExtra("file", uri.toString());

        String address = LocationUtils.getAddressStringByLocation(latLng.latitude, latLng.longitude);
        data.putExtra("address", address);

        return data;
    }
}
