package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Image on a form, loaded from a fixed URL or from a data source field.
 */
public class Image extends SnappiiButton {

    private FieldId imageFieldId = FieldId.EMPTY;
    private boolean keepOriginalRatio;

    public Image(SnappiiButton button) {
        super(button);
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    public boolean isKeepOriginalRatio() {
        return keepOriginalRatio;
    }

    public void setKeepOriginalRatio(boolean keepOriginalRatio) {
        this.keepOriginalRatio = keepOriginalRatio;
    }
}
