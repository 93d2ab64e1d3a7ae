package com.solrafen.snappii.iap;

/**
 * One purchase of a product: its kind ("inapp" or "subs"), product id (sku), order id and time.
 */
public class Purchase {

    /**
     * All fields are final and set only by the constructor. None is checked, so any string may be
     * null.
     */
    private final String itemType;
    private final String sku;
    private final String orderId;
    private final long purchaseTime;

    public Purchase(String itemType, String sku, String orderId, long purchaseTime) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
