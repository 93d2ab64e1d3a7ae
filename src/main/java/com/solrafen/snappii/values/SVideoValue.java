/*
 * Extends the file value with a thumbnail path or URL, which starts empty rather than null and is
 * carried into copies.
 */
package com.solrafen.snappii.values;

/**
 * Video by its path or URL, with the path or URL of its thumbnail image.
 */
public class SVideoValue extends SFileValue {

    private static final long serialVersionUID = 5532075541862311862L;

    private String thumbnail = "";

    public SVideoValue() {
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SVideoValue other) {
        super.copyTo(other);
        other.thumbnail = this.thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public SVideoValue clone(String newControlId) {
        SVideoValue cloned = new SVideoValue();
        copyTo(cloned);
        // Set after copyTo, so whatever copyTo wrote, the clone ends up with the new control id.
        cloned.setControlId(newControlId);
        return cloned;
    }
}
