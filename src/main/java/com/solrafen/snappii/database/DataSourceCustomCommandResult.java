package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Outcome of a custom command run on a data source's records. The server answers
 * {"success": true} or {"success": false, "errorCode": 1, "errorMessage": "..."}; error code
 * DataSourceUtils.ERROR_CUSTOM means the message is the command's own text for the user.
 */
public class DataSourceCustomCommandResult {

    private boolean success;
    private int errorCode;
    private String errorMessage;

    public DataSourceCustomCommandResult() {
    }

    public DataSourceCustomCommandResult(boolean success, int errorCode, String errorMessage) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * A reply that is not a JSON object gives a failure with no code.
     */
    public static DataSourceCustomCommandResult parse(String response) {
        DataSourceCustomCommandResult result = new DataSourceCustomCommandResult();
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            result.success = JsonResponseParser.isSuccess(json);
            JsonElement code = json.get("errorCode");
            if (code != null && !code.isJsonNull()) {
                result.errorCode = code.getAsInt();
            }
            JsonElement message = json.get("errorMessage");
            if (message != null && !message.isJsonNull()) {
                result.errorMessage = message.getAsString();
            }
        } catch (RuntimeException e) {
            result.success = false;
            result.errorMessage = response;
        }
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
