/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose served AARs need the
 * Play services app and its map renderer, which no machine here has. The map draws nothing: it
 * keeps the markers, circles, lines, camera and listeners it is given.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final LatLng center;
    private final List<Circle> owner;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.center = options.center;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return center;
    }

    public void remove() {
        owner.remove(this);
    }
}
