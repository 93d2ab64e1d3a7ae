/*
 * Holds what the screen for one QR code shows: the code's content, its image URL and whether the
 * front camera is used. Only the control id is set on construction.
 */
package com.solrafen.snappii.config.controls;

/**
 * Screen showing one scanned or configured QR code.
 */
public class ScannerDetailControl extends SnappiiButton {

    /**
     * Both strings start empty, not null; the camera flag starts false.
     */
    private String qrCodeContent = "";
    private String qrCodeImageUrl = "";
    private boolean useFrontCamera;

    public ScannerDetailControl(String controlId) {
        setControlId(controlId);
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public String getQrCodeImageUrl() {
        return qrCodeImageUrl;
    }

    public void setQrCodeImageUrl(String qrCodeImageUrl) {
        this.qrCodeImageUrl = qrCodeImageUrl;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }
}
