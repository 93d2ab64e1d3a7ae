package com.solrafen.snappii.config.controls;

/**
 * Links a form input (or formula field) to a data source field. Field ids are stored without
 * angle brackets.
 */
public class DataMapping {

    /**
     * Both ids stay null until set; there is no empty-string default here.
     */
    private String inputFieldId;
    /**
     * The data source side of the mapping.
     */
    private String fieldId;

    public String getInputFieldId() {
        return inputFieldId;
    }

    public void setInputFieldId(String inputFieldId) {
        this.inputFieldId = inputFieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
