package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.File;

import rx.Observable;

/**
 * Checks whether a form report is ready on the server and downloads its file.
 */
public interface FormReportListInteractor {

    /**
     * Emits whether the server has finished the report. The requestor makes the call.
     */
    Observable<Boolean> checkReportComplete(DatasourceItem reportItem, NewSnappiiRequestor requestor);

    /**
     * Emits the downloaded report file.
     */
    Observable<File> downloadReport(DatasourceItem reportItem);
}
