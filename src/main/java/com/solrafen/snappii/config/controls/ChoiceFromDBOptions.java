package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a multiple choice list takes its options from a data source: the field shown, the filter
 * and sort of the rows, and the parent choice list whose selection narrows them.
 */
public class ChoiceFromDBOptions {

    /**
     * Zero until set.
     */
    private int dataSourceId;
    /**
     * Both ids stay null until set, unlike the search and sort options below.
     */
    private String fieldId;
    private String parentMultipleInputId;
    /**
     * Start empty, so callers can read them before any setter runs.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();
    private List<SortOption> sortOptions = new ArrayList<SortOption>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Angle brackets are dropped, so "<name>" is stored as "name".
     */
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        // Removes every bracket, even inside the name, so "a<b>c" becomes "abc". Null stays null.
        this.fieldId = fieldId != null ? fieldId.replace("<", "").replace(">", "") : null;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentMultipleInputId) {
        this.parentMultipleInputId = parentMultipleInputId;
    }

    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public void setServerSearchOptions(ParsingUtils.ServerSearchConditions serverSearchOptions) {
        this.serverSearchOptions = serverSearchOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }
}
