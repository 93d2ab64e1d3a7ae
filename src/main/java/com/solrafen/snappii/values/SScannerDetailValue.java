package com.solrafen.snappii.values;

/**
 * A scanned code shown in detail: its content, the coupon data the server gave for it (if any),
 * whether the actions for the content are hidden, and whether the front camera scans again.
 */
public class SScannerDetailValue extends SValue {

    private static final long serialVersionUID = 2960207389431405409L;

    private String content = "";
    /**
     * Unlike content, which starts as "", the coupon starts as null, meaning no coupon data was
     * received.
     */
    private String coupon = null;
    private boolean notShowActions = false;
    private boolean useFrontCamera = false;

    public SScannerDetailValue() {
    }

    public SScannerDetailValue(String controlId) {
        super(controlId);
    }

    /**
     * This overloads SValue.copyTo rather than overriding it, so it is chosen only when the
     * argument's static type is SScannerDetailValue.
     */
    protected final void copyTo(SScannerDetailValue other) {
        super.copyTo(other);
        other.content = this.content;
        other.coupon = this.coupon;
        other.notShowActions = this.notShowActions;
        other.useFrontCamera = this.useFrontCamera;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The coupon data, or null when none was received.
     */
    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public boolean isNotShowActions() {
        return notShowActions;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    @Override
    public SScannerDetailValue clone(String newControlId) {
        // Declared as this class so copyTo resolves to the overload that also copies the scanner
        // fields.
        SScannerDetailValue cloned = new SScannerDetailValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
