package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.Business;

/**
 * One business, as chosen from a near-by list, a search or the favorites.
 */
public class SBusinessValue extends SValue {

    private static final long serialVersionUID = 2012598651373386374L;

    /**
     * Null until a business is chosen.
     */
    private Business business;

    public SBusinessValue() {
    }

    public SBusinessValue(String controlId) {
        super(controlId);
    }

    /**
     * The business is shared by reference between copies.
     */
    protected final void copyTo(SBusinessValue other) {
        super.copyTo(other);
        other.business = this.business;
    }

    /**
     * The business, or null when none is chosen.
     */
    public Business getBusiness() {
        return business;
    }

    /**
     * Null clears the choice.
     */
    public void setBusiness(Business business) {
        this.business = business;
    }

    /**
     * The copy and this value share the same Business object, so changes to it show in both.
     */
    @Override
    public SBusinessValue clone(String newControlId) {
        SBusinessValue cloned = new SBusinessValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
