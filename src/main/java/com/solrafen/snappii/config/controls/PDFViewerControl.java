package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * PDF shown inside the form frame or as a tab, from a fixed URL or a data source field.
 */
public class PDFViewerControl extends SnappiiButton {

    private String url = "";
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * icon2 starts empty; url and fieldId match the sources of PDFButton.
     */
    private String icon2 = "";

    /**
     * Can be built from an existing SnappiiButton or from an id alone.
     */
    public PDFViewerControl(SnappiiButton button) {
        super(button);
    }

    public PDFViewerControl(String controlId) {
        setControlId(controlId);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getIcon2() {
        return icon2;
    }

    public void setIcon2(String icon2) {
        this.icon2 = icon2;
    }
}
