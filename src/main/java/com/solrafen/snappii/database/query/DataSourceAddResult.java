/*
 * Parses an add reply: parse reads the shared success and error fields through readCommon, then
 * the new record's key. readKey is protected so that DataSourceUpdateResult can read the same key
 * from an update reply.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Outcome of an add: the key the data source gave the new record ("snappiiPrimaryKey" in the
 * reply).
 */
public class DataSourceAddResult extends DataSourceOperationResult {

    private String snappiiPrimaryKey;

    public DataSourceAddResult() {
    }

    public static DataSourceAddResult parse(JsonObject json) {
        DataSourceAddResult result = new DataSourceAddResult();
        result.readCommon(json);
        result.readKey(json);
        return result;
    }

    protected void readKey(JsonObject json) {
        JsonElement key = json.get("snappiiPrimaryKey");
        // A missing or JSON-null key leaves the key null; a numeric key is kept as its text, e.g.
        // 42 becomes "42".
        if (key != null && !key.isJsonNull()) {
            snappiiPrimaryKey = key.getAsString();
        }
    }

    public String getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    @Override
    public String toString() {
        return super.toString() + "{snappiiPrimaryKey=" + snappiiPrimaryKey + "}";
    }
}
