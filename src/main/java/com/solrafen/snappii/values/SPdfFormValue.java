package com.solrafen.snappii.values;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF form: the path of the PDF file and the fields filled in on it.
 */
public class SPdfFormValue extends SDocumentValue {

    private static final long serialVersionUID = 2385563178839290714L;

    private List<PdfField> pdfFormFields = new ArrayList<PdfField>();

    public SPdfFormValue() {
    }

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    /**
     * Marked empty and without a control id.
     */
    public static SPdfFormValue createEmpty() {
        SPdfFormValue value = new SPdfFormValue();
        value.setEmpty(true);
        return value;
    }

    /**
     * The copy gets its own field list holding the same field objects.
     */
    protected final void copyTo(SPdfFormValue other) {
        super.copyTo(other);
        other.pdfFormFields = new ArrayList<PdfField>(this.pdfFormFields);
    }

    /**
     * The list itself is returned, so changes made through it change this value.
     */
    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    public void setPdfFormFields(List<PdfField> pdfFormFields) {
        // The list is kept, not copied; null becomes an empty list.
        this.pdfFormFields = pdfFormFields != null ? pdfFormFields : new ArrayList<PdfField>();
    }

    @Override
    public SPdfFormValue clone(String newControlId) {
        SPdfFormValue cloned = new SPdfFormValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
