/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose served AARs need the
 * Play services app and its map renderer, which no machine here has. The map draws nothing: it
 * keeps the markers, circles, lines, camera and listeners it is given.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;
    /**
     * Stroke color and width default to 0 here; Google Maps defaults them to black and 10.
     */
    int strokeColor;
    float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
