package com.solrafen.snappii.utils;

/**
 * Enumerations shared by the data source settings of forms, actions and calculated fields.
 */
public class DataSourceEnums {

    /**
     * Whether a data source action adds a new record or updates an existing one. The config sends
     * "add"/"update" (or 1/2); anything else, the empty string included, means add.
     */
    public enum SubmissionType {
        ADD("add"),
        UPDATE("update");

        private final String value;

        SubmissionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static SubmissionType fromValue(String value) {
            if (value != null) {
                String trimmed = value.trim();
                // Trimmed and case is ignored, so " Update " and "2" both give UPDATE.
                if (UPDATE.value.equalsIgnoreCase(trimmed) || "2".equals(trimmed)) {
                    return UPDATE;
                }
            }
            // Null, blank and unknown values all end here.
            return ADD;
        }
    }

    /**
     * Where an update form takes the record it edits: the item the form was opened from, or the
     * first record found by the form's update search filter (the default).
     */
    public enum FillFormFrom {
        CURRENT_ITEM("currentItem"),
        SEARCH_FILTER("searchFilter");

        private final String value;

        FillFormFrom(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * "currentItem" (any case, underscores ignored) or "1" gives CURRENT_ITEM; anything else
         * gives SEARCH_FILTER.
         */
        public static FillFormFrom fromValue(String value) {
            if (value != null) {
                // Underscores are removed, so "current_item" and "CURRENT_ITEM" match too.
                String normalized = value.trim().replace("_", "");
                if (CURRENT_ITEM.value.equalsIgnoreCase(normalized) || "1".equals(normalized)) {
                    return CURRENT_ITEM;
                }
            }
            return SEARCH_FILTER;
        }
    }

    /**
     * Kind of an aggregate over a data source. CUSTOM is any other expression, which only the
     * server can evaluate.
     */
    public enum AggregateFunctionType {
        NONE,
        COUNT,
        SUM,
        AVG,
        MIN,
        MAX,
        CUSTOM;

        /**
         * The plain function name ("sum", "Count", ...), or null when the name is not one of them.
         */
        public static AggregateFunctionType fromName(String name) {
            if (name != null) {
                for (AggregateFunctionType type : values()) {
                    // NONE and CUSTOM are never found by name, so "none" or "custom" give null.
                    // The name is trimmed and case is ignored.
                    if (type != NONE && type != CUSTOM && type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }
}
