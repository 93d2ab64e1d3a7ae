package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One condition of a data source query: a field, a condition and its values, joined to the
 * previous item by the comparator ("AND" or "OR"). A plain value is kept under the query
 * variable "single"; a location condition keeps "location" and "distance". Bracket items have no
 * field and only group the items between them.
 */
public class WhereItem {

    public static final String SINGLE_VAR = "single";

    /**
     * Null for bracket items.
     */
    private final DataField field;
    private final AdvancedSearchCondition condition;
    private final HashMap<String, String> queryVars;
    /**
     * How this item joins the item before it: "AND" or "OR".
     */
    private final String comparator;
    /**
     * False unless set. isReadyForSearch(true) checks only required items.
     */
    private boolean required;

    public WhereItem(DataField field, AdvancedSearchCondition condition, String value, String comparator) {
        this.field = field;
        this.condition = condition;
        this.queryVars = new HashMap<String, String>();
        // The value may be null or blank; the item is then not ready for search.
        this.queryVars.put(SINGLE_VAR, value);
        this.comparator = comparator;
    }

    /**
     * The variables are copied, so later changes to the given map do not reach this item.
     */
    public WhereItem(DataField field, AdvancedSearchCondition condition, Map<String, String> queryVars, String comparator) {
        this.field = field;
        this.condition = condition;
        this.queryVars = new HashMap<String, String>(queryVars);
        this.comparator = comparator;
    }

    public DataField getField() {
        return field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public String getComparator() {
        return comparator;
    }

    /**
     * The live map of this item's variables; changing its entries changes the item.
     */
    public Map<String, String> getQueryVars() {
        return queryVars;
    }

    public String getQueryVarValue(String name) {
        return queryVars.get(name);
    }

    public String getQuerySingleVarValue() {
        return queryVars.get(SINGLE_VAR);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Brackets only group other items and carry no value of their own.
     */
    public boolean isServiceItem() {
        // The brackets built by AdvancedControlBase hold an empty value, so
        // isReadyForSearch(false) is false for them.
        return condition == AdvancedSearchCondition.LEFT_BRACKET
                || condition == AdvancedSearchCondition.RIGHT_BRACKET;
    }

    /**
     * An item is ready when every variable has a non-blank value. With onlyRequired, an item that
     * is not required counts as ready whatever its values.
     */
    public boolean isReadyForSearch(boolean onlyRequired) {
        if (onlyRequired && !required) {
            return true;
        }
        // Every variable counts. A location item needs both "location" and "distance".
        for (String value : queryVars.values()) {
            // Null, empty and whitespace-only values all count as missing. Example:
            // {location="1,2", distance=""} is not ready.
            if (StringUtils.isBlank(value)) {
                return false;
            }
        }
        return true;
    }
}
