package com.solrafen.snappii.values;

/**
 * Value of a community control; the questions themselves are loaded by its view.
 */
public class SQuestionsValue extends SValue {

    private static final long serialVersionUID = 2324702375387083582L;

    public SQuestionsValue() {
    }

    public SQuestionsValue(String controlId) {
        super(controlId);
    }

    /**
     * There are no fields of its own, so the base copy is the whole copy.
     */
    @Override
    public SQuestionsValue clone(String newControlId) {
        SQuestionsValue cloned = new SQuestionsValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
