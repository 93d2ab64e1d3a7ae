package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map of an advanced map. The map draws a marker's info window as a picture, so
 * the buttons on the annotation in it could not be pressed; this layout passes touches that land
 * on the shown info window on to the real annotation view, laid out where the window is drawn:
 * centred above the marker, which the map centres when it is tapped.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    private AdvancedMapView mapView;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMapView(AdvancedMapView mapView) {
        this.mapView = mapView;
    }

    public void init(GoogleMap map) {
        this.map = map;
    }

    /**
     * The marker whose info window is shown and the annotation view drawn in that window.
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (map != null && marker != null && marker.isInfoWindowShown() && infoWindow != null
                && infoWindow.getWidth() > 0 && infoWindow.getHeight() > 0) {
            // The height of the marker icon that the window sits above. It is 0 without a map
            // view.
            int markerHeight = mapView != null ? mapView.getMarkerHeight(null) : 0;
            // For example, with a 1080×1600 layout, a 400×200 window and an 80 px marker, the
            // window spans x 340–740 and y 520–720.
            float left = getWidth() / 2f - infoWindow.getWidth() / 2f;
            float top = getHeight() / 2f - markerHeight - infoWindow.getHeight();
            float x = ev.getX() - left;
            float y = ev.getY() - top;
            if (x >= 0 && y >= 0 && x <= infoWindow.getWidth() && y <= infoWindow.getHeight()) {
                MotionEvent copy = MotionEvent.obtain(ev);
                // The copy is moved into the window's own coordinates. The original event goes to
                // the map unchanged.
                copy.offsetLocation(-left, -top);
                boolean handled = infoWindow.dispatchTouchEvent(copy);
                // MotionEvent.obtain hands out a pooled event, so it is recycled once dispatched.
                copy.recycle();
                // Touches that the annotation does not handle still reach the map.
                if (handled) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
