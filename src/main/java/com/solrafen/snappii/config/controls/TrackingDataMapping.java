package com.solrafen.snappii.config.controls;

/**
 * Formula whose result the tracking button writes into a data source field.
 */
public class TrackingDataMapping {

    /**
     * Both start null, and the field id is a plain string, not a FieldId.
     */
    private String formula;
    private String fieldId;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
