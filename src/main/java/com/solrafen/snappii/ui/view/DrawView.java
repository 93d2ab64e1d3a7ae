/*
 * Places a DrawFragment inside a RelativeLayout so that it can act as an SView. The constructor
 * inflates frame_layout into this view and adds a DrawFragment, given the control id, to
 * R.id.fragment_container through the activity's fragment manager. The view holds no value:
 * getValue returns null, and setValue and the listener setter do nothing. The frame and control id
 * are plain fields, and visibility is handled by ViewUtils.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.fragments.DrawFragment;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

public class DrawView extends RelativeLayout implements SView {
    private static final String TAG = DrawView.class.getName();

    private DrawFragment drawFragment;

    private SnappiiFrame frame;
    private String controlId;
    private Activity activity;


    public DrawView(Context context, final Control snappiiButton) {
        super(context);
        controlId = snappiiButton.getControlId();
        frame = snappiiButton.getFrame();
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;

        // The inflated layout supplies the fragment_container that the transaction targets.
        activity.getLayoutInflater().inflate(R.layout.frame_layout, this, true);

        drawFragment = new DrawFragment();
        // The id is set before the fragment is added, so it is in place when the fragment starts.
        drawFragment.setControlId(controlId);
        // commit() runs the transaction later, so the fragment's view does not exist yet when the
        // constructor returns.
        activity.getFragmentManager().beginTransaction().add(R.id.fragment_container, drawFragment).commit();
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
    public SValue getValue() {
        // Returns null in every case, so callers get no value from this control.
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        // Only the field changes; the fragment keeps the id it received in the constructor.
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
