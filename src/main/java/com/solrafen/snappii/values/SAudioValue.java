/*
 * Audio value with no state of its own: the path, the JSON "value" field and the submitted text
 * all come from the file value; only empty values and typed copies are built here.
 */
package com.solrafen.snappii.values;

/**
 * Audio recording or track, by its path or URL.
 */
public class SAudioValue extends SFileValue {

    private static final long serialVersionUID = -2717383542790405473L;

    public SAudioValue() {
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

    public static SAudioValue createEmpty() {
        SAudioValue value = new SAudioValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SAudioValue clone(String newControlId) {
        SAudioValue cloned = new SAudioValue();
        // Copies through the file value's copyTo, so the path comes along.
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
