/*
 * Holds the settings of a PayPal checkout button, built from another button passed to the
 * inherited constructor and then filled by its setters. The item price is kept as a string, so no
 * number parsing or rounding happens here. The flags start false and the strings empty, so an
 * unset button reads as one item with no texts and with shipping, tax and amount editing all off.
 */
package com.solrafen.snappii.config.controls;

/**
 * PayPal checkout of one item, with optional shipping, tax and an amount the user can edit.
 */
public class PayPalButton extends SnappiiButton {

    private String description = "";
    private boolean enableShipping;
    private boolean enableTax;
    private String itemDescription = "";
    private String itemId = "";
    private String itemName = "";
    /**
     * A value such as "9.99" is stored unchanged and is not checked against any number format
     * here.
     */
    private String itemPrice = "";
    private String paypalButtonSize = "";
    private boolean editAmount;

    public PayPalButton(SnappiiButton button) {
        super(button);
    }

    public String getDescription() {
        return description;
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

    public boolean isEnableTax() {
        return enableTax;
    }

    public void setEnableTax(boolean enableTax) {
        this.enableTax = enableTax;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getPaypalButtonSize() {
        return paypalButtonSize;
    }

    public void setPaypalButtonSize(String paypalButtonSize) {
        this.paypalButtonSize = paypalButtonSize;
    }

    public boolean isEditAmount() {
        return editAmount;
    }

    public void setEditAmount(boolean editAmount) {
        this.editAmount = editAmount;
    }
}
