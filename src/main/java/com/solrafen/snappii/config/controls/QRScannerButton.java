/*
 * Holds the settings of a full-screen QR scanner: whether earlier codes are listed, whether a scan
 * button is shown, whether actions are hidden, and whether the front camera is used. The
 * constructor sets only the control id, and each flag is filled through its setter.
 */
package com.solrafen.snappii.config.controls;

/**
 * Full-screen QR scanner, optionally listing the codes scanned before.
 */
public class QRScannerButton extends SnappiiButton {

    /**
     * All four flags start false until a setter changes them.
     */
    private boolean loadQRCodeList;
    private boolean showScanButton;
    private boolean notShowActions;
    private boolean useFrontCamera;

    public QRScannerButton(String controlId) {
        setControlId(controlId);
    }

    /**
     * True when the list of codes scanned before is shown.
     */
    public boolean getLoadQRCodeLeft() {
        return loadQRCodeList;
    }

    public void setLoadQRCodeList(boolean loadQRCodeList) {
        this.loadQRCodeList = loadQRCodeList;
    }

    public boolean getShowScanButton() {
        return showScanButton;
    }

    public void setShowScanButton(boolean showScanButton) {
        this.showScanButton = showScanButton;
    }

    public boolean getNotShowActions() {
        return notShowActions;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }
}
