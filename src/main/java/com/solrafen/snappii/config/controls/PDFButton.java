package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Button that opens a PDF from a fixed URL or from a data source field; the second image is shown
 * while the PDF is loaded.
 */
public class PDFButton extends SnappiiButton {

    /**
     * url and fieldId are the two sources of the PDF, and both start empty rather than null.
     */
    private String url = "";
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * Starts empty, like the other settings.
     */
    private String imageUrl2 = "";

    public PDFButton(SnappiiButton button) {
        super(button);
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

    public String getImageUrl2() {
        return imageUrl2;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }
}
