package com.solrafen.snappii.ui.view.advanced.list.view;

import java.io.File;

/**
 * The list of form reports; it can also offer a downloaded report to view or share.
 */
public interface FormReportListView extends AdvancedControlView {

    /**
     * contentType tells what kind of file reportFile is.
     */
    void showReport(File reportFile, String contentType);
}
