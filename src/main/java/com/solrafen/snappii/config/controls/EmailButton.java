package com.solrafen.snappii.config.controls;

/**
 * Button that opens an e-mail to a fixed address, or to the address in a field of the bound data
 * source item, with a fixed or field-bound text.
 */
public class EmailButton extends SnappiiButton {

    /**
     * All four settings start as empty strings, not null.
     */
    private String emailAddress = "";
    /**
     * Field ids here are plain strings, not FieldId values as in GetDirectionsButton or Image.
     */
    private String emailFieldId = "";
    /**
     * Field holding the text, the counterpart of the fixed emailText below.
     */
    private String emailTextFieldId = "";
    private String emailText = "";

    public EmailButton(SnappiiButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }

    public void setEmailTextFieldId(String emailTextFieldId) {
        this.emailTextFieldId = emailTextFieldId;
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }
}
