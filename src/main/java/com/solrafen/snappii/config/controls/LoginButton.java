/*
 * A button that stores login settings: a general-mode flag, an operation name and a consumer id.
 */
package com.solrafen.snappii.config.controls;

public class LoginButton extends SnappiiButton {
    private boolean generalMode;
    private String operationName;
    private int consumerId;

    {
        generalMode = true;
        operationName = "";
        consumerId = -1;
    }

    public LoginButton(SnappiiButton button) {
        super(button);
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
