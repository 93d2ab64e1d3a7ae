package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A query on one data source. A query is sent to the app's server as the command getCommand()
 * with the params getParams(): "dataSourceId" and "query", the JSON text of toJson(). The server's
 * JSON reply becomes a result through parseResult. The same JSON keeps queued queries in the
 * device database (see fromJson).
 * <p>
 * Commands: "selectDataSourceItems", "addDataSourceItem", "updateDataSourceItems" and
 * "removeDataSourceItems". The query JSON always has "type" ("select", "add", "update",
 * "remove") and "dataSourceId"; see the subclasses for the rest.
 */
public abstract class DataQueryBase {

    private int dataSourceId;
    private boolean canBePerformedOnCachedData = true;

    protected DataQueryBase() {
    }

    /**
     * Copies the base fields only; each subclass copies its own fields in its own copy
     * constructor.
     */
    protected DataQueryBase(DataQueryBase other) {
        this.dataSourceId = other.dataSourceId;
        this.canBePerformedOnCachedData = other.canBePerformedOnCachedData;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Whether, without the server, the query may run on the device's copy of the data source (a
     * change is then queued and sent later). True unless set otherwise.
     */
    public boolean isCanBePerformedOnCachedData() {
        // Not written by toJson, so a query rebuilt by fromJson always has this true.
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    /**
     * The server command that runs this query.
     */
    public abstract String getCommand();

    protected abstract String getType();

    /**
     * The request params of the server command (a new map on each call).
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        // Sent as text, e.g. 7 becomes "7"; inside "query" the same id stays a JSON number.
        params.put("dataSourceId", String.valueOf(dataSourceId));
        params.put("query", toJson().toString());
        return params;
    }

    /**
     * Turns the server's reply to this query into the matching result type (select, add, update
     * or remove result). A reply that is not a JSON object gives a failed result.
     */
    public DataSourceOperationResult parseResult(String response) {
        JsonObject json;
        try {
            // Malformed text and JSON that is not an object (an array, a bare string) both throw a
            // RuntimeException here; the raw reply then becomes the error message.
            json = JsonParser.parseString(response).getAsJsonObject();
        } catch (RuntimeException e) {
            json = new JsonObject();
            json.addProperty("success", false);
            json.addProperty("errorMessage", response);
        }
        return parseResult(json);
    }

    protected abstract DataSourceOperationResult parseResult(JsonObject response);

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", getType());
        json.addProperty("dataSourceId", dataSourceId);
        return json;
    }

    protected void readJson(JsonObject json) {
        // Throws when "dataSourceId" is missing, so the JSON must have the shape toJson writes.
        dataSourceId = json.get("dataSourceId").getAsInt();
    }

    /**
     * Rebuilds a query from toJson()'s output; null for an unknown type.
     */
    public static DataQueryBase fromJson(JsonObject json) {
        JsonElement typeElement = json.get("type");
        // A missing type falls to the default branch and gives null.
        String type = typeElement != null ? typeElement.getAsString() : "";
        DataQueryBase query;
        switch (type) {
            case SelectDataQuery.TYPE:
                query = new SelectDataQuery();
                break;
            case AddDataQuery.TYPE:
                query = new AddDataQuery();
                break;
            case UpdateDataQuery.TYPE:
                query = new UpdateDataQuery();
                break;
            case RemoveDataQuery.TYPE:
                query = new RemoveDataQuery();
                break;
            default:
                return null;
        }
        // The subclass's readJson fills in the rest of the fields.
        query.readJson(json);
        return query;
    }

    @Override
    public String toString() {
        // The same text getParams sends as "query".
        return toJson().toString();
    }
}
