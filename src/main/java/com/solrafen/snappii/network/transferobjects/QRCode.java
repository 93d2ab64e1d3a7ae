package com.solrafen.snappii.network.transferobjects;

/**
 * A QR code the server offers for the app: its encoded content (a coupon link for coupons) and the
 * tag shown in the list.
 */
public class QRCode {

    private String content;
    private String tag;

    /**
     * For a coupon, the coupon link, not its decoded payload.
     */
    public String getContent() {
        return content;
    }

    public String getTag() {
        return tag;
    }
}
