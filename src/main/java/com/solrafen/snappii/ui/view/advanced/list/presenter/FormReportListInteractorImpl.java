/*
 * Makes sure a report item is ready and gets its file. checkReportComplete treats an item as ready
 * unless it carries an isComplete value other than "true". For an item that is not ready, it asks
 * the requestor for the report link, writes the URL, the completion flag and a cleared localPath
 * into the item, and saves it to the data source with id -1. downloadReport then returns the
 * cached file at localPath if that file exists, and otherwise downloads from reportUrl and saves
 * the new localPath. Clearing localPath in the first method is what makes the second method
 * download again.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.IOUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;

public class FormReportListInteractorImpl implements FormReportListInteractor {

    @Override
    public Observable<Boolean> checkReportComplete(final DatasourceItem reportItem, final NewSnappiiRequestor requestor) {
        // A missing key counts as complete. Otherwise the value is parsed with
        // Boolean.parseBoolean: "TRUE" gives true, while "false" or "yes" gives false and leads to
        // the network request below.
        boolean isComplete = !reportItem.getRawValues().containsKey("isComplete") ||
                Boolean.parseBoolean(reportItem.getRawValues().get("isComplete"));
        if (isComplete) {
            // A ready report emits true right away with no request. Neither path ever emits false.
            return Observable.just(true);
        }

        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                String reportId = reportItem.getRawValues().get("reportId");
                try {
                    requestor.getReportLink(reportId, new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            DataSource reportsDs = SnappiiApplication.getConfig().getDataSourceById(-1);
                            DataSourceUtils.fillDataSourceItem(reportsDs, reportItem, "reportUrl", result);
                            DataSourceUtils.fillDataSourceItem(reportsDs, reportItem, "isComplete", String.valueOf(true));
                            //force to download a file
                            DataSourceUtils.fillDataSourceItem(reportsDs, reportItem, "localPath", "");
                            try {
                                // The updated raw values are saved before true is emitted, so the
                                // subscriber learns of success only after the new URL and flag are
                                // stored. A failed save reaches the subscriber as an error
                                // instead.
                                DataSourceManager.getInstance().update(-1, reportItem.getPrimaryKey(), reportItem.getRawValues());
                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            } catch (Exception e) {
                                subscriber.onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            subscriber.onError(e);
                        }
                    });
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<File> downloadReport(final DatasourceItem reportItem) {
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                String localPath = reportItem.getRawValues().get("localPath");
                File file;
                // The cached file is used only when localPath is non-empty and points to an
                // existing file. After checkReportComplete has set localPath to "", this test
                // fails and the download branch runs.
                if (!(StringUtils.isEmpty(localPath) || !IOUtils.isFileExists(localPath))) {
                    file = new File(localPath);
                } else {
                    String url = reportItem.getRawValues().get("reportUrl");
                    file = SnappiiApplication.getInstance().getFileManager().getFile(url);
                    // The download runs synchronously inside the callable. If it throws,
                    // fromCallable delivers the error and the localPath below is not recorded.
                    FileDownloader.download(url, file);
                    DataSource reportsDs = SnappiiApplication.getConfig().getDataSourceById(-1);
                    DataSourceUtils.fillDataSourceItem(reportsDs, reportItem, "localPath", file.getPath());
                    DataSourceManager.getInstance().update(-1, reportItem.getPrimaryKey(), reportItem.getRawValues());
                }
                return file;
            }
        });
    }

}
