package com.solrafen.snappii.values;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a table input, each a form value. Rows that came from a table selection keep the hash
 * code of the item they were taken from; rows the user added have null in its place. The value
 * is empty while it has no rows.
 */
public class STableInputValue extends SValue {

    private static final long serialVersionUID = 1417853930120426958L;

    private ArrayList<SFormValue> rows = new ArrayList<SFormValue>();
    /**
     * Kept parallel to rows: same size and order, with entry i belonging to row i. Every change to
     * rows must make the matching change here.
     */
    private ArrayList<Integer> tableSelectionHashCodes = new ArrayList<Integer>();

    public STableInputValue() {
    }

    public STableInputValue(String controlId) {
        super(controlId);
    }

    /**
     * Rows are deep-copied.
     */
    protected final void copyTo(STableInputValue other) {
        super.copyTo(other);
        // Each row is cloned under its own control id, so edits to the copy leave this table's
        // rows unchanged.
        other.rows = new ArrayList<SFormValue>();
        for (SFormValue row : rows) {
            other.rows.add(row.clone(row.getControlId()));
        }
        other.tableSelectionHashCodes = new ArrayList<Integer>(this.tableSelectionHashCodes);
    }

    /**
     * A copy of the row list; the rows themselves are not copied.
     */
    public List<SFormValue> getRows() {
        return new ArrayList<SFormValue>(rows);
    }

    /**
     * Hash codes of the selected items the rows came from, one per row in row order; null for a
     * row the user added.
     */
    public List<Integer> getTableSelectionHashCodes() {
        return new ArrayList<Integer>(tableSelectionHashCodes);
    }

    /**
     * Appends a row entered by the user.
     */
    public void add(SFormValue row) {
        rows.add(row);
        tableSelectionHashCodes.add(null);
        setEmpty(false);
    }

    /**
     * Replaces the row at the position, keeping where it came from.
     */
    public void set(int position, SFormValue row) {
        // The position must already exist, since ArrayList.set throws otherwise. Its hash code is
        // kept, so a row from a selection is still removed by clearRowsFromTableSelection.
        rows.set(position, row);
        setEmpty(false);
    }

    public void remove(int position) {
        rows.remove(position);
        // position is an int, so this removes by index, not the first entry equal to it.
        tableSelectionHashCodes.remove(position);
        setEmpty(rows.isEmpty());
    }

    /**
     * Appends a row taken from the table selection item with the given hash code.
     */
    public void addRowFromTableSelection(SFormValue row, Integer itemHashCode) {
        rows.add(row);
        tableSelectionHashCodes.add(itemHashCode);
        setEmpty(false);
    }

    /**
     * Removes the rows that came from a table selection; rows the user added stay.
     */
    public void clearRowsFromTableSelection() {
        // Runs from the end so that removing row i does not shift the rows still to be checked.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (tableSelectionHashCodes.get(i) != null) {
                rows.remove(i);
                tableSelectionHashCodes.remove(i);
            }
        }
        setEmpty(rows.isEmpty());
    }

    /**
     * Removes every row; the value becomes empty.
     */
    public void clear() {
        rows.clear();
        tableSelectionHashCodes.clear();
        setEmpty(true);
    }

    /**
     * A table without rows is always empty.
     */
    @Override
    public boolean isEmpty() {
        // The rows decide, so setEmpty(false) cannot make a table without rows count as filled.
        return rows.isEmpty() || super.isEmpty();
    }

    /**
     * The "value" field is an array with one array per row, each holding the row's values as
     * JSON.
     */
    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("value", rowsToJson(rows));
    }

    static JSONArray rowsToJson(List<SFormValue> rows) throws JSONException {
        // No rows give []; a row with no values gives an empty [] inside it.
        JSONArray rowsJson = new JSONArray();
        for (SFormValue row : rows) {
            JSONArray rowJson = new JSONArray();
            for (SValue value : row.getValues()) {
                rowJson.put(value.toJson());
            }
            rowsJson.put(rowJson);
        }
        return rowsJson;
    }

    /**
     * The rows' text, one row per line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (SFormValue row : rows) {
            // A newline goes only between rows: rows "a" and "b" give "a\nb", and no rows give "".
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(row.toString());
        }
        return builder.toString();
    }

    @Override
    public STableInputValue clone(String newControlId) {
        STableInputValue cloned = new STableInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
