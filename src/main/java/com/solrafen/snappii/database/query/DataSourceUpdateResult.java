package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Outcome of an update: how many records changed ("affected" in the reply) and, for an update of
 * one record, its key.
 */
public class DataSourceUpdateResult extends DataSourceAddResult {

    private int affected;

    /**
     * Reads the common fields, then the key as an add result does (null when the reply has none),
     * then "affected" (0 when absent).
     */
    public static DataSourceUpdateResult parse(JsonObject json) {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.readCommon(json);
        result.readKey(json);
        JsonElement affected = json.get("affected");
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
