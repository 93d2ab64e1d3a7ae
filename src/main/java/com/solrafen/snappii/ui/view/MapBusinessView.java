/*
 * Shows a list of nearby businesses on the map inherited from MapView. createView sets the view's
 * id and frame and, for any control id other than "nearby-map-view", asks the requestor for that
 * control's nearby list. When the list arrives it is wrapped in an SBusinessListValue and passed
 * to setValue, which hands it to MapView for rendering. For "nearby-map-view" no fetch is made;
 * the data comes instead through the value that NearbyBusinessListView's map button puts into the
 * pushed form.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessListValue;

import java.util.List;

public class MapBusinessView extends MapView implements SView<SBusinessListValue> {

    private SBusinessListValue value;

    public MapBusinessView(Context context) {
        super(context);
    }

    @Override
    public SnappiiFrame getFrame() {
        // frame and controlId are protected fields inherited from MapView.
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
    public SBusinessListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessListValue value) {
        // A null value is ignored, so the previous value and its markers stay in place.
        if (value != null) {
            this.value = value;
            // Starts MapView's location lookup and map redraw for the new data.
            setMapData(this.value);
        }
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

    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public static SView createView(Context context, final MapNearbyControl mapButton, NewSnappiiRequestor requestor) {
        final MapBusinessView view = new MapBusinessView(context);
        view.setControlId(mapButton.getControlId());
        view.setFrame(mapButton.getFrame());
        // "nearby-map-view" is the id that NearbyBusinessListView gives its map value, whose data
        // is already loaded, so no request is made here for it.
        if (!mapButton.getControlId().equals("nearby-map-view")) {
            try {
                requestor.getNearbyList(mapButton.getControlId(), new BaseAsyncHandler<List<Business>>() {
                    @Override
                    public void onSuccess(List<Business> result) {
                        SBusinessListValue bisnessListValue = new SBusinessListValue();
                        // The wrapper takes the view's own id, which equals mapButton's id set
                        // above.
                        bisnessListValue.setControlId(view.getControlId());
                        bisnessListValue.setData(result);
                        view.setValue(bisnessListValue);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown while starting the request land here; TAG is inherited
                // from MapView.
                Log.e(TAG, e.getMessage(), e);
            }

        }
        return view;
    }


}
