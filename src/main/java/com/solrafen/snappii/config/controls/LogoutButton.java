/*
 * A button that stores logout settings: a general-mode flag, an operation name and a consumer id,
 * with the same defaults as the login button.
 */
package com.solrafen.snappii.config.controls;

public class LogoutButton extends SnappiiButton {
    private boolean generalMode;
    private String operationName;
    private int consumerId;

    {
        generalMode = true;
        operationName = "";
        consumerId = -1;
    }

    public LogoutButton(SnappiiButton button) {
        super(button);
    }

    /**
     * Builds the button through SnappiiButton's no-argument constructor and then sets only its
     * control id. Nothing is copied from an existing button.
     */
    public LogoutButton(String controlId) {

        this.setControlId(controlId);
    }

    public void setGeneralMode(boolean generalMode) {
        this.generalMode = generalMode;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setConsumerId(int consumerId) {
        this.consumerId = consumerId;
    }
}
