package com.solrafen.snappii.database;

import com.google.gson.JsonParser;
import com.solrafen.snappii.database.query.DataSourceOperationResult;

/**
 * Outcome of a custom command run on a data source's records. The server answers
 * {"success": true} or {"success": false, "errorCode": 1, "errorMessage": "..."}; error code
 * DataSourceUtils.ERROR_CUSTOM means the message is the command's own text for the user.
 */
public class DataSourceCustomCommandResult extends DataSourceOperationResult {

    /**
     * A reply that is not a JSON object gives a failure with no code.
     */
    public static DataSourceCustomCommandResult parse(String response) {
        DataSourceCustomCommandResult result = new DataSourceCustomCommandResult();
        try {
            // A reply that is not JSON, or is JSON but not an object, throws a RuntimeException
            // here; the raw reply then becomes the error message.
            result.readCommon(JsonParser.parseString(response).getAsJsonObject());
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setErrorMessage(response);
        }
        return result;
    }
}
