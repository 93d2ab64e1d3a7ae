/*
 * Keeps a community question's id next to the text held by the base value; copyTo moves the id
 * with the rest, and clone keeps it under the new control id.
 */
package com.solrafen.snappii.values;

/**
 * A community question whose responses are shown: the question id, and the question as text.
 */
public class SResponseValue extends SValue {

    private static final long serialVersionUID = -1165983460530966139L;

    /**
     * Starts at 0 until set, as no initializer is given.
     */
    private int questionId;

    public SResponseValue() {
    }

    public SResponseValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SResponseValue other) {
        super.copyTo(other);
        other.questionId = this.questionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    @Override
    public SResponseValue clone(String newControlId) {
        SResponseValue cloned = new SResponseValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
