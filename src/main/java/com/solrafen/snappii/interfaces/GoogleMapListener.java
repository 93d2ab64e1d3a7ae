package com.solrafen.snappii.interfaces;

import com.google.android.gms.maps.GoogleMap;

/**
 * Implemented by views that hold a map, so that a map type chooser can reach the map.
 */
public interface GoogleMapListener {
    /**
     * @return the map, or null while it is not created yet
     */
    GoogleMap getGoogleMap();

    /**
     * Called when the user has chosen another map type (one of GoogleMap.MAP_TYPE_*).
     */
    void setGoogleMapType(int mapType);
}
