package com.solrafen.snappii.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.JsonResponseParser;

/**
 * Outcome of one data source operation. The server's reply is a JSON object with at least
 * "success"; a failure may carry "errorCode" and "errorMessage". A result is "on cached data"
 * when it came from the device's copy of a server data source instead of the server.
 */
public class DataSourceOperationResult {

    private boolean success;
    private int errorCode;
    private String errorMessage;
    /**
     * Never set by readCommon; the caller marks results that came from the device's copy.
     */
    private boolean onCachedData;

    public DataSourceOperationResult() {
    }

    /**
     * Copies every common field; subclasses copy their own.
     */
    public DataSourceOperationResult(DataSourceOperationResult other) {
        this.success = other.success;
        this.errorCode = other.errorCode;
        this.errorMessage = other.errorMessage;
        this.onCachedData = other.onCachedData;
    }

    /**
     * Reads "success", "errorCode" and "errorMessage" of a reply.
     */
    protected void readCommon(JsonObject json) {
        success = JsonResponseParser.isSuccess(json);
        JsonElement code = json.get("errorCode");
        // Absent or null leaves 0, so 0 also means no code was given.
        if (code != null && !code.isJsonNull()) {
            // Throws when "errorCode" is not a number.
            errorCode = code.getAsInt();
        }
        JsonElement message = json.get("errorMessage");
        // Absent or null leaves null.
        if (message != null && !message.isJsonNull()) {
            errorMessage = message.getAsString();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isOnCachedData() {
        return onCachedData;
    }

    public void setOnCachedData(boolean onCachedData) {
        this.onCachedData = onCachedData;
    }

    @Override
    public String toString() {
        // Subclass name first, e.g. "DataSourceRemoveResult{success=true, ...}".
        return getClass().getSimpleName() + "{success=" + success + ", errorCode=" + errorCode
                + ", errorMessage=" + errorMessage + ", onCachedData=" + onCachedData + "}";
    }
}
