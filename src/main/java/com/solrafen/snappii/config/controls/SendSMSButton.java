package com.solrafen.snappii.config.controls;

/**
 * Button that opens a text message to a fixed or field-bound number with a fixed or field-bound
 * text. The field ids are kept as sent.
 */
public class SendSMSButton extends SnappiiButton {

    /**
     * All four start empty rather than null. A number and its field id can both be set, and
     * nothing here picks one over the other.
     */
    private String phoneNumber = "";
    /**
     * Field ids are plain strings, not FieldId.
     */
    private String phoneFieldId = "";
    private String messageText = "";
    private String messageTextFieldId = "";

    public SendSMSButton(SnappiiButton button) {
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

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageTextFieldId() {
        return messageTextFieldId;
    }

    public void setMessageTextFieldId(String messageTextFieldId) {
        this.messageTextFieldId = messageTextFieldId;
    }
}
