/*
 * Holds a list of SLocationValue for MapView, one red marker per location, titled with its
 * description. Tapping a marker's info window opens a Google Maps directions URL from the device's
 * current location to the marker, through an ACTION_VIEW intent.
 */
package com.solrafen.snappii.values;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.MapView;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;
import java.util.List;

public class SLocationListValue extends SValue implements MapView.MapData {

    private List<SLocationValue> data;

    public SLocationListValue() {
    }

    public SLocationListValue(String controlId) {
        super(controlId);
    }

    /**
     * The location list is shared by reference, so a clone and its original see the same list.
     */
    protected final void copyTo(SLocationListValue other) {
        super.copyTo(other);
        other.data = this.data;
    }

    public List<SLocationValue> getData() {
        return data;
    }

    public void setData(List<SLocationValue> data) {
        this.data = data;
    }

    /**
     * Copies state through copyTo and then assigns the new control id.
     */
    @Override
    public SLocationListValue clone(String newControlId) {
        SLocationListValue cloned = new SLocationListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        // A null list yields an empty marker list.
        if (data != null) {
            for (SLocationValue location : data) {
                MarkerOptions options = new MarkerOptions()
                        .position(location.toLatLng())
                        .title(location.getDescription())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                markerOptions.add(options);
            }
        }
        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Location currentLocation = SnappiiApplication.getInstance().getLocation();
                // Directions open only when a device location is known and both its latitude and
                // its longitude differ from the marker's; a marker at the same latitude but a
                // different longitude does nothing.
                if (currentLocation != null && (currentLocation.getLatitude() != marker.getPosition().latitude && currentLocation.getLongitude() != marker.getPosition().longitude)) {
                    String saddr = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                    // Both ends are written as "lat,lng" pairs for the saddr and daddr query
                    // parameters.
                    String daddr = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                    String url = "http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            }
        };
    }
}
