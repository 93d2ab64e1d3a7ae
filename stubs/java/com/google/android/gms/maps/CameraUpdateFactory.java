/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose served AARs need the
 * Play services app and its map renderer, which no machine here has. The map draws nothing: it
 * keeps the markers, circles, lines, camera and listeners it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int mapWidth, int mapHeight) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int mapWidth, int mapHeight) {
                return new CameraPosition(target, from.zoom, from.tilt, from.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom, 0, 0));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // The map's size is taken when the update is applied, and a zero size gives a low zoom
        // instead of the IllegalStateException Play services throws.
        return newLatLngBounds(bounds, 0, 0, padding);
    }

    /** Centres the bounds and takes the largest zoom (256-pixel world tiles) at which they fit. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int mapWidth, int mapHeight) {
                int w = Math.max(1, (width > 0 ? width : mapWidth) - 2 * padding);
                int h = Math.max(1, (height > 0 ? height : mapHeight) - 2 * padding);
                double lngSpan = Math.max(1e-9, bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double latSpan = Math.max(1e-9, Math.abs(mercator(bounds.northeast.latitude)
                        - mercator(bounds.southwest.latitude)) / (2 * Math.PI));
                double zoom = Math.min(Math.log(w / 256.0 / lngSpan), Math.log(h / 256.0 / latSpan)) / Math.log(2);
                return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(21, zoom)), 0, 0);
            }
        };
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
