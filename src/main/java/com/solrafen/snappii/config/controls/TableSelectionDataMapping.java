package com.solrafen.snappii.config.controls;

/**
 * Mapping of a table selection: the data source field of the selected row, the input it fills,
 * and whether (and into which field) it is submitted.
 */
public class TableSelectionDataMapping extends DataMapping {

    private boolean submit;
    /**
     * The target field id stays null until set, and submit starts false, so a new mapping is not
     * marked for submission.
     */
    private String submitFieldId;

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public String getSubmitFieldId() {
        return submitFieldId;
    }

    public void setSubmitFieldId(String submitFieldId) {
        this.submitFieldId = submitFieldId;
    }
}
