/*
 * Adds where items and request params to a query and carries them through the query JSON. toJson
 * appends a "where" array and a "requestParams" array to the base fields. readJson is reached
 * through DataQueryBase.fromJson and rebuilds both lists, looking each field up in the app
 * config's data source so that a restored item gets the configured field where one exists. The
 * copy constructor and the setters copy the lists, but getWhereItems hands out the live list, so
 * changes made through it show up in the next toJson.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.ServerRequestParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query narrowed by where items, and for web services by request params. In the JSON:
 * "where": [{"fieldId": "price", "fieldType": "numeric", "condition": "GREATER",
 * "queryVars": {"single": "10"}, "comparator": "AND"}, ...] where "condition" is an
 * AdvancedSearchCondition name and brackets have no "fieldId"; "requestParams":
 * [{"name": "city", "value": "Oslo"}, ...].
 */
public abstract class DataQueryWithWhere extends DataQueryBase {

    /**
     * Never null: a null passed to a setter becomes an empty list, and readJson always builds new
     * lists.
     */
    private List<WhereItem> whereItems = new ArrayList<>();
    private List<ServerRequestParam> requestParams = new ArrayList<>();

    protected DataQueryWithWhere() {
    }

    /**
     * Each copy gets its own lists holding the same WhereItem and ServerRequestParam objects.
     * Adding to a copy's list leaves the original alone, but changing a shared item changes both
     * queries.
     */
    protected DataQueryWithWhere(DataQueryWithWhere other) {
        super(other);
        this.whereItems = new ArrayList<>(other.whereItems);
        this.requestParams = new ArrayList<>(other.requestParams);
    }

    /**
     * The live list.
     */
    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the query.
     */
    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems != null ? new ArrayList<>(whereItems) : new ArrayList<WhereItem>();
    }

    public void setRequestParams(List<ServerRequestParam> requestParams) {
        this.requestParams = requestParams != null ? new ArrayList<>(requestParams) : new ArrayList<ServerRequestParam>();
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonArray where = new JsonArray();
        for (WhereItem item : whereItems) {
            JsonObject itemJson = new JsonObject();
            // Bracket items have no field, so their JSON has no fieldId or fieldType, and readJson
            // gives them a null field again.
            if (item.getField() != null) {
                itemJson.addProperty("fieldId", item.getField().getId());
                itemJson.addProperty("fieldType", item.getField().getFieldType());
            }
            itemJson.addProperty("condition", item.getCondition().name());
            JsonObject vars = new JsonObject();
            for (Map.Entry<String, String> var : item.getQueryVars().entrySet()) {
                vars.addProperty(var.getKey(), var.getValue());
            }
            itemJson.add("queryVars", vars);
            itemJson.addProperty("comparator", item.getComparator());
            where.add(itemJson);
        }
        json.add("where", where);
        JsonArray params = new JsonArray();
        for (ServerRequestParam param : requestParams) {
            JsonObject paramJson = new JsonObject();
            paramJson.addProperty("name", param.getName());
            // A param with no fixed value is written with its value source text instead, and
            // readJson then restores that text as the param's value.
            paramJson.addProperty("value", param.getValue() != null ? param.getValue() : param.getValueSource());
            params.add(paramJson);
        }
        json.add("requestParams", params);
        return json;
    }

    @Override
    protected void readJson(JsonObject json) {
        super.readJson(json);
        whereItems = new ArrayList<>();
        // With no config loaded, or no data source of that id, every field is rebuilt from the
        // JSON alone.
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(getDataSourceId()) : null;
        JsonElement where = json.get("where");
        if (where != null && where.isJsonArray()) {
            for (JsonElement element : where.getAsJsonArray()) {
                JsonObject itemJson = element.getAsJsonObject();
                DataField field = null;
                if (itemJson.has("fieldId") && !itemJson.get("fieldId").isJsonNull()) {
                    String fieldId = itemJson.get("fieldId").getAsString();
                    field = dataSource != null ? dataSource.getFieldById(fieldId) : null;
                    // A field id that the data source does not know still gives a field, built
                    // from the stored id and fieldType, so the item is not lost.
                    if (field == null) {
                        String fieldType = itemJson.has("fieldType") ? itemJson.get("fieldType").getAsString() : null;
                        field = new DataField(fieldId, fieldId, fieldType);
                    }
                }
                Map<String, String> vars = new HashMap<>();
                JsonElement varsJson = itemJson.get("queryVars");
                if (varsJson != null && varsJson.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> var : varsJson.getAsJsonObject().entrySet()) {
                        // JSON null becomes a null value; getAsString would throw on a JsonNull.
                        vars.put(var.getKey(), var.getValue().isJsonNull() ? null : var.getValue().getAsString());
                    }
                }
                JsonElement comparator = itemJson.get("comparator");
                // The condition must be an AdvancedSearchCondition name. valueOf throws
                // IllegalArgumentException for any other text, and a missing condition throws too,
                // so the exception leaves readJson and fromJson. A missing or null comparator
                // defaults to "AND".
                whereItems.add(new WhereItem(field,
                        AdvancedSearchCondition.valueOf(itemJson.get("condition").getAsString()),
                        vars,
                        comparator != null && !comparator.isJsonNull() ? comparator.getAsString() : "AND"));
            }
        }
        requestParams = new ArrayList<>();
        JsonElement params = json.get("requestParams");
        if (params != null && params.isJsonArray()) {
            for (JsonElement element : params.getAsJsonArray()) {
                JsonObject paramJson = element.getAsJsonObject();
                // Each param needs both "name" and "value" keys: a missing key makes get return
                // null, and the call on it throws.
                String value = paramJson.get("value").isJsonNull() ? null : paramJson.get("value").getAsString();
                ServerRequestParam param = new ServerRequestParam(paramJson.get("name").getAsString(), value, false);
                param.setValue(value);
                requestParams.add(param);
            }
        }
    }
}
