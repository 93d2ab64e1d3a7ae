package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Items checked in a table selection: one form value per checked item, with the item's hash
 * code, in the order they were checked.
 */
public class STableSelectionValue extends SValue {

    private static final long serialVersionUID = -3070839916913839505L;

    private ArrayList<SFormValue> rows = new ArrayList<SFormValue>();
    /**
     * Kept parallel to rows, with entry i being the hash code of row i's item.
     */
    private ArrayList<Integer> itemsHashCodes = new ArrayList<Integer>();

    public STableSelectionValue() {
    }

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(STableSelectionValue other) {
        super.copyTo(other);
        other.rows = new ArrayList<SFormValue>();
        for (SFormValue row : rows) {
            other.rows.add(row.clone(row.getControlId()));
        }
        other.itemsHashCodes = new ArrayList<Integer>(this.itemsHashCodes);
    }

    /**
     * Adds a checked item; an item already added (by hash code) is replaced.
     */
    public void add(SFormValue row, int itemHashCode) {
        // Re-adding an item moves it to the end: with A and B checked, adding A again leaves B, A.
        removeWithItemHashCode(itemHashCode);
        rows.add(row);
        itemsHashCodes.add(itemHashCode);
        setEmpty(false);
    }

    /**
     * Removes the item with the hash code, if it was added.
     */
    public void removeWithItemHashCode(int itemHashCode) {
        int index = itemsHashCodes.indexOf(itemHashCode);
        if (index >= 0) {
            rows.remove(index);
            // index is an int, so this removes by position; an Integer argument would remove by
            // value instead.
            itemsHashCodes.remove(index);
        }
        // Recomputed even when no item matched.
        setEmpty(rows.isEmpty());
    }

    public void clear() {
        rows.clear();
        itemsHashCodes.clear();
        setEmpty(true);
    }

    /**
     * A copy of the list of checked items' form values.
     */
    public List<SFormValue> getRows() {
        return new ArrayList<SFormValue>(rows);
    }

    /**
     * A copy of the list of checked items' hash codes, in row order.
     */
    public List<Integer> getItemsHashCodes() {
        return new ArrayList<Integer>(itemsHashCodes);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty() || super.isEmpty();
    }

    /**
     * The "value" field is an array with one array per checked item, holding its mapped values.
     */
    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // Same layout as a table input's "value" field.
        jsonObject.put("value", STableInputValue.rowsToJson(rows));
    }

    @Override
    public STableSelectionValue clone(String newControlId) {
        STableSelectionValue cloned = new STableSelectionValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
