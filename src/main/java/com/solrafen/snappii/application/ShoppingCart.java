package com.solrafen.snappii.application;

import com.solrafen.snappii.config.controls.ShoppingCartItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Items added to the cart during this run; getItems returns the live list.
 */
public class ShoppingCart {

    /**
     * Duplicates are allowed; add never merges an item with an equal one.
     */
    private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

    /**
     * @return the item with this name and price, or null
     */
    public ShoppingCartItem getItem(String name, String price) {
        for (ShoppingCartItem item : items) {
            // A null-tolerant comparison: an item with a null name matches a null name.
            if (StringUtils.equals(item.getName(), name) && StringUtils.equals(item.getPrice(), price)) {
                return item;
            }
        }
        return null;
    }

    public void add(ShoppingCartItem item) {
        items.add(item);
    }

    public List<ShoppingCartItem> getItems() {
        // The list is not copied, so callers change the cart through it; nothing here is
        // synchronized.
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
