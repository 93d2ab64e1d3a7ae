package com.solrafen.snappii.values;

/**
 * A number, kept as its text (e.g. "12.5").
 */
public class SNumericValue extends SValue {

    private static final long serialVersionUID = 4606281651187457339L;

    public SNumericValue() {
    }

    public SNumericValue(String controlId) {
        super(controlId);
    }

    /**
     * The text as a number; 0 when the text is not a number.
     */
    public Double doubleValue() {
        String text = getTextValue();
        if (text != null) {
            try {
                // The text is trimmed first, so " 12.5 " gives 12.5. Text such as "1,5" is not a
                // number and gives 0.0.
                return Double.valueOf(text.trim());
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return 0.0;
    }

    @Override
    public SNumericValue clone(String newControlId) {
        SNumericValue cloned = new SNumericValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
