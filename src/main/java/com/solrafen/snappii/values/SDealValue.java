/*
 * Holds four texts of a deal, each starting as "" so the getters never give null until a setter is
 * passed one. copyTo moves them onto another deal, and clone uses it to build a typed copy under a
 * new control id.
 */
package com.solrafen.snappii.values;

/**
 * A notification (deal) sent to the app: its name, text, image URL and link URL.
 */
public class SDealValue extends SValue {

    private static final long serialVersionUID = -3263908101931712571L;

    private String name = "";
    private String notificationText = "";
    private String notificationImage = "";
    private String notificationURL = "";

    public SDealValue() {
    }

    public SDealValue(String controlId) {
        super(controlId);
    }

    /**
     * Strings are immutable, so sharing the references between copies is enough; the fields of the
     * parent classes are copied first by the superclass copyTo.
     */
    protected final void copyTo(SDealValue other) {
        super.copyTo(other);
        other.name = this.name;
        other.notificationText = this.notificationText;
        other.notificationImage = this.notificationImage;
        other.notificationURL = this.notificationURL;
    }

    public String getName() {
        return name;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public String getNotificationURL() {
        return notificationURL;
    }

    public void setNotificationURL(String notificationURL) {
        this.notificationURL = notificationURL;
    }

    @Override
    public SDealValue clone(String newControlId) {
        // Built through the no-argument constructor, with the id set after copyTo, so the new id
        // wins over any id copyTo carried over.
        SDealValue cloned = new SDealValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
