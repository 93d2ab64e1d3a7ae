package com.solrafen.snappii.values;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a simple list, as the server sends it: its fields by name (e.g. "Name", "Price")
 * and whether it is taxed when added to the shopping cart.
 */
public class SListItem extends SValue {

    private static final long serialVersionUID = -5201806066937526094L;

    /**
     * Field names are matched exactly, including case.
     */
    private Map<String, String> fields = new HashMap<String, String>();
    private boolean taxed = false;

    public SListItem() {
    }

    public SListItem(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SListItem other) {
        super.copyTo(other);
        // The copy gets its own map of fields.
        other.fields = new HashMap<String, String>(this.fields);
        other.taxed = this.taxed;
    }

    /**
     * The field a tag names: "&lt;Name&gt;" (or "Name") gives the "Name" field. A missing field or
     * a null tag gives "".
     */
    public String getFieldByTag(String tag) {
        if (tag == null || fields == null) {
            return "";
        }
        // Every "<" and ">" is removed, wherever it is, and the rest is trimmed: " <Price> " looks
        // up "Price".
        String value = fields.get(tag.replace("<", "").replace(">", "").trim());
        return value != null ? value : "";
    }

    /**
     * False unless the item was taxed when it was read.
     */
    public boolean isTaxed() {
        return taxed;
    }

    @Override
    public SListItem clone(String newControlId) {
        SListItem cloned = new SListItem();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
