package com.solrafen.snappii.values;

/**
 * Value of a simple list: the position of the first item shown, so the scroll position can be
 * restored.
 */
public class SListItemValue extends SValue {

    private static final long serialVersionUID = 1893413569301751296L;

    /**
     * 0 shows the list from its first item.
     */
    private int currentTopItem = 0;

    public SListItemValue() {
    }

    public SListItemValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SListItemValue other) {
        super.copyTo(other);
        // A copy keeps the scroll position, so a copied list opens where this one was.
        other.currentTopItem = this.currentTopItem;
    }

    public void setCurrentTopItem(int currentTopItem) {
        this.currentTopItem = currentTopItem;
    }

    @Override
    public SListItemValue clone(String newControlId) {
        SListItemValue cloned = new SListItemValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
