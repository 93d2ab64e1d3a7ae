package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Barcode or QR code input: the scanned text and the code image are submitted under their own
 * parameter names and can be stored in data source fields.
 */
public class CodeInput extends FormInput implements HasFieldId {

    /**
     * False means a barcode.
     */
    private boolean qrCode = false;
    /**
     * Kept apart from the parameter name of the scanned text, so the image and the text are
     * submitted separately.
     */
    private String parameterImageName = "";
    private FieldId codeDataFieldId = FieldId.EMPTY;
    private FieldId codeImageFieldId = FieldId.EMPTY;
    /**
     * False unless setUseFrontCamera is called.
     */
    private boolean useFrontCamera;

    public CodeInput(SnappiiButton button) {
        super(button);
    }

    public void setQRCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public String getParameterImageName() {
        return parameterImageName;
    }

    public void setParameterImageName(String parameterImageName) {
        this.parameterImageName = parameterImageName;
    }

    public FieldId getCodeDataFieldId() {
        return codeDataFieldId;
    }

    public void setCodeDataFieldId(FieldId codeDataFieldId) {
        this.codeDataFieldId = codeDataFieldId;
    }

    public FieldId getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public void setCodeImageFieldId(FieldId codeImageFieldId) {
        this.codeImageFieldId = codeImageFieldId;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isQRCode() {
        return qrCode;
    }

    /**
     * The scanned text is the field value of this input.
     */
    @Override
    public FieldId getFieldId() {
        // Always the code data field, never codeImageFieldId.
        return codeDataFieldId;
    }
}
