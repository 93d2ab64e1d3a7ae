/*
 * Shows a list of locations on the map inherited from MapView and reports value changes to a
 * listener. createView only sets the id and frame; the data arrives later through setValue. Each
 * setValue notifies the listener first when it asks to receive values, then hands the value to
 * MapView to redraw the markers.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SLocationListValue;

public class MapLocationView extends MapView implements SView<SLocationListValue> {

    /**
     * Starts as SViewListener.DUMMY so setValue can call it before any listener is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SLocationListValue value;

    public MapLocationView(Context context) {
        super(context);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SLocationListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SLocationListValue value) {
        // Unlike MapBusinessView, a null value is stored and passed on; MapView then draws only
        // the current-location marker.
        this.value = value;
        // The listener sees the new value before the map starts redrawing.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
        setMapData(value);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public static SView createView(Context context, final MapButton mapButton) {
        final SView<SLocationListValue> view = new MapLocationView(context);
        view.setControlId(mapButton.getControlId());
        view.setFrame(mapButton.getFrame());

        return view;

    }
}
