/*
 * Wraps a server API exception as an action result whose isSuccess is always false; its text is a
 * localized fixed message for API code 31 and the exception's own message otherwise.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.Utils;

public class ServerErrorActionResult extends ActionResult {
    private SnappiiApiException exception;

    public ServerErrorActionResult(SnappiiApiException exception) {

        this.exception = exception;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public String getResult() {
        super.getResult();
        String result;
        switch (exception.getSnappiiCode()) {
            // password protected PDF
            case 31:
                result = Utils.getLocalString("CommandExceptionCode31", "The PDF file you are uploading is password protected");
                break;
            default:
                // Every other code passes the exception's own message through unchanged.
                result = exception.getSnappiiMessage();
        }
        return result;
    }
}
