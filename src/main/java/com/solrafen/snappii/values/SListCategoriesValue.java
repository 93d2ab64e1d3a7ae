package com.solrafen.snappii.values;

/**
 * Value of a near-by categories control; the categories themselves are loaded by its view.
 */
public class SListCategoriesValue extends SValue {

    private static final long serialVersionUID = 671175497574086007L;

    public SListCategoriesValue() {
    }

    public SListCategoriesValue(String controlId) {
        super(controlId);
    }

    /**
     * There are no fields of its own, so the base copy is the whole copy.
     */
    @Override
    public SListCategoriesValue clone(String newControlId) {
        SListCategoriesValue cloned = new SListCategoriesValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
