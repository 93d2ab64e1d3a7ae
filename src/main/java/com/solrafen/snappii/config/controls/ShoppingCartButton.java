/*
 * A button that adds a description and a shipping flag to SnappiiButton, created with only its
 * control id set.
 */
package com.solrafen.snappii.config.controls;

public class ShoppingCartButton extends SnappiiButton {

    private String description = "";
    private boolean enableShipping;

    public ShoppingCartButton(String controlId) {
        setControlId(controlId);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnableShipping() {
        return enableShipping;
    }

    public void setEnableShipping(boolean enableShipping) {
        this.enableShipping = enableShipping;
    }

}
