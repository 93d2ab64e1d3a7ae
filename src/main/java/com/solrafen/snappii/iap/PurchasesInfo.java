package com.solrafen.snappii.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the user owns, as billing last reported them.
 */
public class PurchasesInfo {

    private final List<Purchase> purchases;

    public PurchasesInfo(List<Purchase> purchases) {
        // The list is copied, so later changes to the caller's list do not change what is owned.
        // Null becomes an empty list.
        this.purchases = purchases != null ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
    }

    /**
     * True when a product with this id is owned; a null id is never owned.
     */
    public boolean isPurchased(String sku) {
        if (sku == null) {
            return false;
        }
        // A linear scan with an exact, case-sensitive match. A sku listed twice still gives true.
        for (Purchase purchase : purchases) {
            if (sku.equals(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }
}
