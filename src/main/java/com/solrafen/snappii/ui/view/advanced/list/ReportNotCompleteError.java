package com.solrafen.snappii.ui.view.advanced.list;

/**
 * The server has not finished making a form report yet, so there is nothing to download.
 */
public class ReportNotCompleteError extends Exception {

    /**
     * Takes no cause; the message alone says the report is still pending.
     */
    public ReportNotCompleteError() {
        super("Report is not complete");
    }
}
