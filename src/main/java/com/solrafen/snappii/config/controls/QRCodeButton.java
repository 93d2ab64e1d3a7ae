package com.solrafen.snappii.config.controls;

/**
 * Button that shows a QR code, its content and image, on the scanner detail screen.
 */
public class QRCodeButton extends SnappiiButton {

    /**
     * Content and image URL start empty rather than null, but the setters store their argument
     * unchecked, so null can still come back.
     */
    private String qrCodeContent = "";
    private String qrCodeImageUrl = "";

    public QRCodeButton(SnappiiButton button) {
        super(button);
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
}
