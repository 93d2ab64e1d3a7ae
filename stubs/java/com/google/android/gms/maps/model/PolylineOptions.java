/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose served AARs need the
 * Play services app and its map renderer, which no machine here has. The map draws nothing: it
 * keeps the markers, circles, lines, camera and listeners it is given.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xff000000;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
