/*
 * A data source query that adds one record, sent under the command "addDataSourceItem". It is
 * written to and read back from JSON through the base class hooks, so it can be stored while
 * offline and rebuilt later. The server response is parsed into an add result. The static helpers
 * convert the field map to and from a JSON object.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds one record with the given field values. In the JSON: "values": {"fieldId": "text", ...}.
 */
public class AddDataQuery extends DataQueryBase {

    static final String TYPE = "add";

    private Map<String, String> values;

    public AddDataQuery() {
    }

    @Override
    public String getCommand() {
        return "addDataSourceItem";
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    /**
     * Null until set.
     */
    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    protected DataSourceOperationResult parseResult(JsonObject response) {
        // The answer becomes a DataSourceAddResult, which carries the new record's key.
        return DataSourceAddResult.parse(response);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // Null values are written as an empty object, which reads back as an empty map, not null.
        json.add("values", valuesToJson(values));
        return json;
    }

    @Override
    protected void readJson(JsonObject json) {
        super.readJson(json);
        // Missing or non-object "values" reads back as null.
        values = valuesFromJson(json.get("values"));
    }

    static JsonObject valuesToJson(Map<String, String> values) {
        JsonObject json = new JsonObject();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // A null value becomes JSON null, and valuesFromJson turns it back into null, so
                // {"a": null} survives the round trip.
                json.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    static Map<String, String> valuesFromJson(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Number and boolean values come back as their text, for example 5 becomes "5".
            values.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
        }
        return values;
    }
}
