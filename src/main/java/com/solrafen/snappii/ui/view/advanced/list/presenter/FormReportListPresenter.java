/*
 * Presenter for a list of form reports. A click checks that the report is complete, downloads it
 * if needed on an IO thread, and asks the view on the main thread to show the file with the item's
 * reportContentType. Deleting a row also deletes the report's local file. Reports are shown
 * through a private view wrapper that is created in the constructor and handed to the base
 * presenter.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.ReportNotCompleteError;
import com.solrafen.snappii.ui.view.advanced.list.view.FormReportListView;
import com.solrafen.snappii.values.SValue;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FormReportListPresenter extends AdvancedListPresenterImpl {

    private static final String TAG = FormReportListPresenter.class.getSimpleName();

    private FormReportListInteractor formReportListInteractor;

    public FormReportListPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                   DataSourceDataProvider dataProvider, DataLoader loader,
                                   NewSnappiiRequestor requestor, FormReportListInteractor formReportListInteractor) {
        // The wrapper given to the base class here is what getView below casts back, so the cast
        // relies on the base class returning this same view.
        super(control, parentDatasourceItem, dataProvider, loader, requestor, new FormReportListViewWrapper());
        this.formReportListInteractor = formReportListInteractor;
    }

    @Override
    protected FormReportListViewWrapper getView() {
        return (FormReportListViewWrapper) super.getView();
    }

    @Override
    public void onItemClick(int position) {
        final DatasourceItem item = getDataProvider().getItem(position);
        formReportListInteractor.checkReportComplete(item, getRequestor())
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Boolean, Observable<File>>() {
                    @Override
                    public Observable<File> call(Boolean aBoolean) {
                        // true goes on to download the report, while false becomes a
                        // ReportNotCompleteError that ends up in the error handler below.
                        return aBoolean ? formReportListInteractor.downloadReport(item) : Observable.<File>error(new ReportNotCompleteError());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        String contentType = item.getRawValues().get("reportContentType");
                        getView().showReport(file, contentType);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Every failure, whether the report is not complete, the link request
                        // fails or the download fails, shows this same message.
                        view.showMessage("Report is not ready. Try again later");
                    }
                });
    }

    @Override
    public void deleteItem(int position) {
        // The item is read before delegating to the base delete, so the file path comes from the
        // item that was at this position when the call was made.
        DatasourceItem itemToDelete = getDataProvider().getItem(position);
        super.deleteItem(position);
        String reportPath = itemToDelete.getValues().get("localPath").getTextValue();
        File reportFile = new File(reportPath);
        // A failed delete is only logged. For example, a report that was never downloaded has an
        // empty localPath, so its delete fails and only this log line results.
        if (!reportFile.delete()) {
            Log.e(TAG, "Error delete file " + reportPath);
        }
    }

    private static class FormReportListViewWrapper extends AdvancedControlViewWrapper implements FormReportListView {

        @Override
        public void showReport(File reportFile, String contentType) {
            // When no view is attached, the call is dropped.
            FormReportListView wrappedView = (FormReportListView) getWrappedView();
            if (wrappedView != null) {
                wrappedView.showReport(reportFile, contentType);
            }
        }

    }

}
