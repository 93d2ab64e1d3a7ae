package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.FileUploadInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Value of a file upload input that imports a document into a data source: the document type, the
 * path of the file chosen for upload, and the values of the formula fields, by the data source
 * field they are mapped to.
 */
public class SDataUploadValue extends SValue {

    private static final long serialVersionUID = 6649062781513290213L;

    /**
     * NOT_DEFINED until the input sets a type.
     */
    private FileUploadInput.DocumentType documentType = FileUploadInput.DocumentType.NOT_DEFINED;
    /**
     * "" while no file is chosen.
     */
    private String loadedPath = "";
    private HashMap<String, String> formulasFields = new HashMap<String, String>();

    public SDataUploadValue() {
    }

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SDataUploadValue other) {
        super.copyTo(other);
        other.documentType = this.documentType;
        other.loadedPath = this.loadedPath;
        // The copy gets its own map, so later setFormulasFields calls on one value do not reach
        // the other. The keys and values are strings, which cannot change.
        other.formulasFields = new HashMap<String, String>(this.formulasFields);
    }

    public FileUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(FileUploadInput.DocumentType documentType) {
        this.documentType = documentType;
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }

    /**
     * Formula field values by data source field id.
     */
    public Map<String, String> getFormulasFields() {
        // The map itself is returned, so changes made through it change this value.
        return formulasFields;
    }

    /**
     * Keeps the value of one formula field under its data source field id; a blank id is ignored.
     */
    public void setFormulasFields(String fieldId, String value) {
        if (fieldId != null && !fieldId.isEmpty()) {
            // A second value for the same field id replaces the first; a null value is stored as
            // given.
            formulasFields.put(fieldId, value);
        }
    }

    @Override
    public SDataUploadValue clone(String newControlId) {
        SDataUploadValue cloned = new SDataUploadValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
