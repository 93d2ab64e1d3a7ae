/*
 * Parses a remove reply: parse reads the shared success and error fields through readCommon, then
 * the count of removed records.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Outcome of a remove: how many records were removed ("affected" in the reply).
 */
public class DataSourceRemoveResult extends DataSourceOperationResult {

    private int affected;

    public static DataSourceRemoveResult parse(JsonObject json) {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        result.readCommon(json);
        JsonElement affected = json.get("affected");
        // A missing or null count leaves 0, the same value as a reply that removed nothing.
        if (affected != null && !affected.isJsonNull()) {
            result.affected = affected.getAsInt();
        }
        return result;
    }

    public int getAffected() {
        return affected;
    }

    public void setAffected(int affected) {
        this.affected = affected;
    }
}
