package com.solrafen.snappii.values;

/**
 * Image value: the path or URL of the image, and a text (a button's title, for instance).
 */
public class SImageValue extends SFileValue {

    private static final long serialVersionUID = 7264450213370671523L;

    public SImageValue() {
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    /**
     * Marked empty and without a control id.
     */
    public static SImageValue createEmpty() {
        SImageValue value = new SImageValue();
        value.setEmpty(true);
        return value;
    }

    /**
     * A copy of the image, path included, that belongs to another control. SLocationValue and
     * SPdfButtonValue extend this class and keep their own images in the path.
     */
    @Override
    public SImageValue clone(String newControlId) {
        SImageValue cloned = new SImageValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
