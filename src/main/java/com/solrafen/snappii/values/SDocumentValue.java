/*
 * Document value with no state of its own: the path, the JSON "value" field and the submitted text
 * all come from the file value, and the PDF form value builds on it.
 */
package com.solrafen.snappii.values;

/**
 * Document file chosen by the user, by its path.
 */
public class SDocumentValue extends SFileValue {

    private static final long serialVersionUID = -4481874092553713620L;

    public SDocumentValue() {
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }

    public static SDocumentValue createEmpty() {
        SDocumentValue value = new SDocumentValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SDocumentValue clone(String newControlId) {
        SDocumentValue cloned = new SDocumentValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
