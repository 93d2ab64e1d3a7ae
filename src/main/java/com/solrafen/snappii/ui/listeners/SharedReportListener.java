package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

/**
 * Receives the reports a form submission produced on the server (PDF or Excel files to share),
 * once the submission has finished.
 */
public interface SharedReportListener {
    /**
     * The listeners here ignore a null or empty list.
     */
    void onReportsReceived(List<SharedReport> reports);
}
