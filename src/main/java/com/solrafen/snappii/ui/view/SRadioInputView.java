/*
 * A two-state input with radio behaviour: once checked, a tap cannot uncheck it, and checking it
 * marks its stored value as checked. createView sets the id, typeface, frame and yes/no images
 * from the control. Each setChecked call notifies the listener when it wants values.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.CompoundButton;

import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SRadioInputValue;

public class SRadioInputView extends TwoStateInputView<SRadioInputValue> {

    private static final String TAG = SRadioInputView.class.getName();

    private SRadioInputValue value;

    public SRadioInputView(final Context context) {
        super(context);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public static SView createView(Context context, RadioInput control) {
        SRadioInputView result = new SRadioInputView(context);
        result.setControlId(control.getControlId());
        result.setTypeface(
                StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle())
        );
        result.setFrame(control.getFrame());
        result.load(control.getYesImage(), control.getNoImage());
        return result;
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setValue(SRadioInputValue value) {
        // A null value is ignored and the previous state is kept. The box is checked only when the
        // copy is both checked and non-empty.
        if (value != null) {
            super.setValue(value);
            this.value = value.clone(getControlId());
            this.setChecked(this.value.isChecked() && !this.value.isEmpty());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
        // Only a change to checked is copied into the value; unchecking never clears it.
        if (isChecked && !value.isChecked()) {
            value.setChecked(isChecked);
        }
    }

    @Override
    public void toggle() {
        // Toggling a box that is already checked does nothing, so repeated taps keep it selected.
        if (!isChecked()) {
            super.toggle();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The listener may be null here, so it is checked first; this runs for setValue as well as
        // for taps.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }
}
