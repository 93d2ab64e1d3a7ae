/*
 * A formula string paired with a flag that marks it as inverted.
 */
package com.solrafen.snappii.config.controls;

public class Formula {
    private String formula;
    private boolean isInverted;

    /**
     * Leaves formula null and isInverted false.
     */
    public Formula() {
    }

    public Formula(String formula) {
        this();
        this.formula = formula;
        isInverted = false;
    }

    public boolean isInverted() {
        return isInverted;
    }

    public void setInverted(boolean isInverted) {
        this.isInverted = isInverted;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    public String toString() {
        return "[formula: " + formula + ", isInverted: " + isInverted + "]";
    }
}
