/*
 * Holds what a share button sends: a recipient address, a subject and a message, the list of apps
 * offered, and flags for attaching a screenshot of the form and for sharing only the predefined
 * options. The base button is copied on construction; the rest is set afterwards.
 */
package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that shares the form by e-mail or another app; the share options name the apps offered
 * and the screenshot of the form can be attached.
 */
public class ShareButton extends SnappiiButton {

    /**
     * The texts start empty, not null, and both flags start false.
     */
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    /**
     * The list has no setter: callers fill it through the getter, which returns this same list, so
     * a change made through it is seen by every later reader.
     */
    private List<String> shareOptions = new ArrayList<String>();
    private boolean attachScreenshot;
    private boolean sharePredefinedOnly;

    public ShareButton(SnappiiButton button) {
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public boolean isAttachScreenshot() {
        return attachScreenshot;
    }

    public void setAttachScreenshot(boolean attachScreenshot) {
        this.attachScreenshot = attachScreenshot;
    }

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }

    public void setSharePredefinedOnly(boolean sharePredefinedOnly) {
        this.sharePredefinedOnly = sharePredefinedOnly;
    }
}
