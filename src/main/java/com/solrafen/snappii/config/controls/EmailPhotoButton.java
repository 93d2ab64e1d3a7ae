package com.solrafen.snappii.config.controls;

/**
 * Button that lets the user pick a photo and e-mails it to a fixed address with a fixed subject.
 */
public class EmailPhotoButton extends SnappiiButton {

    /**
     * Address and subject start empty, not null; there are no field ids for them, unlike
     * EmailButton.
     */
    private String emailAddress = "";
    private String subject = "";

    public EmailPhotoButton(SnappiiButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
