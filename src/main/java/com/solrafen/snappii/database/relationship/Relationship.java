package com.solrafen.snappii.database.relationship;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * A link between a parent and a child data source, parsed from one entry of a data source's
 * "relationships" array: {"type": "oneToMany", "parentDataSourceId": 1, "childDataSourceId": 2,
 * "parentIdField": "<id>", "childIdField": "<orderId>", "junctionTableId": 3}. A child record
 * belongs to a parent when its childIdField holds the parent's parentIdField value; for
 * many-to-many the junction table holds the pairs as "currentId" (parent value) and "relatedId"
 * (child value).
 */
public class Relationship implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        ONE_TO_ONE,
        ONE_TO_MANY,
        MANY_TO_MANY;

        /**
         * "oneToOne", "one_to_one", "1:1" and the like; unknown values give ONE_TO_MANY.
         */
        public static Type fromValue(String value) {
            // Drops "_" and "-", then trims; inner spaces stay. E.g. "one_to_one" and "One-To-One"
            // give "onetoone", but "one to one" matches nothing and gives ONE_TO_MANY.
            String normalized = value == null ? "" : value.replace("_", "").replace("-", "").trim();
            if ("onetoone".equalsIgnoreCase(normalized) || "1:1".equals(normalized)) {
                return ONE_TO_ONE;
            }
            // "many_to_many", "ManyToMany" and "N:M" all match; null gives "" and falls through.
            if ("manytomany".equalsIgnoreCase(normalized) || "n:m".equalsIgnoreCase(normalized)) {
                return MANY_TO_MANY;
            }
            // Also the result for "oneToMany", which needs no case of its own.
            return ONE_TO_MANY;
        }
    }

    private Type type = Type.ONE_TO_MANY;
    private int parentDataSourceId;
    private int childDataSourceId;
    private String parentIdField;
    private String childIdField;
    private int junctionTableId;

    public static Relationship parseFromJson(JsonObject json) {
        Relationship relationship = new Relationship();
        // A missing type becomes null and so ONE_TO_MANY.
        relationship.type = Type.fromValue(getString(json, "type"));
        // Missing ids read as 0; a text id that is not a number makes getAsInt throw.
        relationship.parentDataSourceId = getInt(json, "parentDataSourceId");
        relationship.childDataSourceId = getInt(json, "childDataSourceId");
        // "<id>" becomes "id"; every '<' and '>' is removed, not only the outer pair.
        relationship.parentIdField = stripBrackets(getString(json, "parentIdField"));
        relationship.childIdField = stripBrackets(getString(json, "childIdField"));
        relationship.junctionTableId = getInt(json, "junctionTableId");
        return relationship;
    }

    private static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    private static int getInt(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsInt() : 0;
    }

    private static String stripBrackets(String value) {
        return value != null ? value.replace("<", "").replace(">", "") : null;
    }

    public Type getType() {
        return type;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }

    /**
     * True when this relationship joins the two data sources, in either direction.
     */
    public boolean links(int dataSourceId1, int dataSourceId2) {
        // Argument order does not matter: with parent 1 and child 2, links(1, 2) and links(2, 1)
        // are both true.
        return (parentDataSourceId == dataSourceId1 && childDataSourceId == dataSourceId2)
                || (parentDataSourceId == dataSourceId2 && childDataSourceId == dataSourceId1);
    }
}
