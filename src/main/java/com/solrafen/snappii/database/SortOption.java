/*
 * One sort field and direction of a data source query, copyable and serializable.
 */
package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * One sort criterion of a data source query: a field and "ASC" or "DESC". Only checked options
 * take part in a query.
 */
public class SortOption implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

    private String fieldId;
    /**
     * Ascending unless set otherwise.
     */
    private String sortType = ASC;
    private boolean checked;

    public SortOption() {
    }

    public SortOption(SortOption other) {
        this.fieldId = other.fieldId;
        this.sortType = other.sortType;
        this.checked = other.checked;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        // Strips every angle bracket, so "<price>" becomes "price"; null stays null.
        this.fieldId = fieldId != null ? fieldId.replace("<", "").replace(">", "") : null;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        // Not checked; any text other than "DESC" in any case counts as ascending in isDescending.
        this.sortType = sortType;
    }

    public boolean isDescending() {
        return DESC.equalsIgnoreCase(sortType);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
