package com.solrafen.snappii.config.controls;

/**
 * One line of the shopping cart: an item's name and price text (such as "$4.50"), how many were
 * added and whether tax applies.
 */
public class ShoppingCartItem {

    /**
     * Nothing has a default: name and price start null, and count starts at 0.
     */
    private String name;
    /**
     * Kept as display text such as "$4.50", not a number, so any sum must parse it first.
     */
    private String price;
    private int count;
    private boolean taxed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isTaxed() {
        return taxed;
    }

    public void setTaxed(boolean taxed) {
        this.taxed = taxed;
    }
}
