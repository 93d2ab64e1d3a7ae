package com.solrafen.snappii.config.controls;

/**
 * Button that starts the purchase of a subscription product.
 */
public class SubscriptionButton extends SnappiiButton {

    /**
     * Null until setProductId is called; nothing here checks it.
     */
    private String productId;

    public SubscriptionButton(SnappiiButton button) {
        super(button);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
