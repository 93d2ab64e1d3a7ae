package com.solrafen.snappii.config.controls;

/**
 * Button that dials a fixed number, or the number in a field of the bound data source item.
 */
public class CallButton extends SnappiiButton {

    private String phoneNumber = "";
    /**
     * Field of the bound data source item that holds the number; empty until set.
     */
    private String phoneFieldId = "";

    public CallButton(SnappiiButton button) {
        super(button);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }
}
