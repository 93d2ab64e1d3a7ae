/*
 * A drawing form input that only records the data field it is bound to, FieldId.EMPTY until one is
 * set.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class DrawingInput extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;

    @Deprecated
    private boolean isFullScreen = false;

    public DrawingInput(SnappiiButton button) {

        super(button);
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
