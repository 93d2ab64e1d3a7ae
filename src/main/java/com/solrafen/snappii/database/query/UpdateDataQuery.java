/*
 * Adds the new field values to a where query. toJson and readJson carry them as "values" through
 * AddDataQuery's helpers, and parseResult reads the reply as a DataSourceUpdateResult, which holds
 * the affected count plus the key.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the given field values on every record the where items match. In the JSON:
 * "values": {"fieldId": "text", ...}.
 */
public class UpdateDataQuery extends DataQueryWithWhere {

    static final String TYPE = "update";

    private Map<String, String> values = new HashMap<>();

    public UpdateDataQuery() {
    }

    @Override
    public String getCommand() {
        return "updateDataSourceItems";
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        // Unlike the where lists, the map is stored as given, not copied, so later changes to the
        // caller's map reach the query and its JSON.
        this.values = values != null ? values : new HashMap<String, String>();
    }

    @Override
    protected DataSourceOperationResult parseResult(JsonObject response) {
        return DataSourceUpdateResult.parse(response);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.add("values", AddDataQuery.valuesToJson(values));
        return json;
    }

    @Override
    protected void readJson(JsonObject json) {
        super.readJson(json);
        setValues(AddDataQuery.valuesFromJson(json.get("values")));
    }
}
