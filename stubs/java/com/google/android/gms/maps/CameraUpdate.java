/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose served AARs need the
 * Play services app and its map renderer, which no machine here has. The map draws nothing: it
 * keeps the markers, circles, lines, camera and listeners it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Where a camera move ends, worked out from the camera it starts at. */
public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition from, int mapWidth, int mapHeight);
}
