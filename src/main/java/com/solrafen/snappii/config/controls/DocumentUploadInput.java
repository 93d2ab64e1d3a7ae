/*
 * Holds the settings of a document upload input on top of the shared input settings it inherits:
 * two field bindings, a storage name, a document type, help message settings and flags. Every
 * field starts at a non-null default (FieldId.EMPTY, empty strings, INVALID, NOT_SHOW, false), so
 * readers get a value even when no setter has run. Through HasFieldId the input reports its URL
 * field as its bound field, so code that handles any HasFieldId reads and writes the document
 * link.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.HelpMessageMode;

/**
 * Input that attaches a document (a PDF or any file), with its link and preview image stored in
 * data source fields. It can also be the control that opens documents imported from other apps.
 */
public class DocumentUploadInput extends FormInput implements HasFieldId {

    private FieldId urlFieldId = FieldId.EMPTY;
    private FieldId imageFieldId = FieldId.EMPTY;
    private String cloudStorage = "";
    private boolean useForImport;
    /**
     * INVALID is the default until a setter assigns PDF or ANY, so an unset type can be told apart
     * from a chosen one.
     */
    private DocumentType documentType = DocumentType.INVALID;
    private boolean showActionForAddedElements;
    private HelpMessageMode helpMessageMode = HelpMessageMode.NOT_SHOW;
    private String helpMessageUrl = "";

    public DocumentUploadInput(SnappiiButton button) {
        super(button);
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    public String getCloudStorage() {
        return cloudStorage;
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public boolean isUseForImport() {
        return useForImport;
    }

    public void setUseForImport(boolean useForImport) {
        this.useForImport = useForImport;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public boolean isShowActionForAddedElements() {
        return showActionForAddedElements;
    }

    public void setShowActionForAddedElements(boolean showActionForAddedElements) {
        this.showActionForAddedElements = showActionForAddedElements;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    /**
     * The document link is the field value of this input.
     */
    @Override
    public FieldId getFieldId() {
        // Returns the same object as getUrlFieldId, so a call to setUrlFieldId also changes what
        // this returns; the image field is never reported as the bound field.
        return urlFieldId;
    }

    public enum DocumentType {
        PDF,
        ANY,
        INVALID
    }
}
