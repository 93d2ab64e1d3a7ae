/*
 * Asks the server, through the requestor, to build a PDF from the chosen list items. makePdf sends
 * the request with the flag set to false, takes the string the server returns, downloads it into
 * the cache directory named after the control's report file name, and emits that file. sendPdf
 * sends the same request with the flag set to true and only reports success or failure. The report
 * name is made by putting user and device values into the control's report file name template.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.collect.Lists;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import rx.Completable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ShareListItemsInteractorImpl {

    private static final String TAG = ShareListItemsInteractorImpl.class.getSimpleName();

    /**
     * Source of the report file name template, and passed to every server request.
     */
    private AdvancedControl control;

    public ShareListItemsInteractorImpl(AdvancedControl control) {
        this.control = control;
    }

    public Single<File> makePdf(Collection<DatasourceItem> items, DataSource dataSource,
                                NewSnappiiRequestor requestor) {
        return requestServerToMakePdf(items, requestor);
    }

    public Completable sendPdf(Collection<DatasourceItem> items, DataSource dataSource,
                               NewSnappiiRequestor requestor) {
        return requestServerToSendPdf(items, requestor);
    }

    private Single<File> requestServerToMakePdf(final Collection<DatasourceItem> items,
                                                final NewSnappiiRequestor requestor) {
        // The name is worked out when makePdf is called, not when the Single is subscribed. The
        // same name is used for both the server request and the local file.
        final String reportFileName = prepareReportName();
        return Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(final SingleSubscriber<? super String> singleSubscriber) {
                try {
                    // The items are copied into a new ArrayList for the request. The handler's
                    // success or error settles the Single, and synchronous IO or JSON failures
                    // settle it through the catch.
                    requestor.sendDataItemsPDF(Lists.newArrayList(items), control, reportFileName, false,
                            new BaseAsyncHandler<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    singleSubscriber.onSuccess(result);
                                }

                                @Override
                                public void onError(Exception e) {
                                    singleSubscriber.onError(e);
                                }
                            });
                } catch (IOException | JSONException e1) {
                    singleSubscriber.onError(e1);
                }
            }
        })
            .observeOn(Schedulers.io())
            .flatMap(new Func1<String, Single<File>>() {
                @Override
                public Single<File> call(String s) {
                    FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
                    // The extension is taken from the returned string. When there is none, "pdf"
                    // is used: for example, a report named Sales with no extension is saved as
                    // Sales.pdf.
                    String ext = IOUtils.getFileExtension(s);
                    if (StringUtils.isEmpty(ext)) {
                        ext = "pdf";
                    }
                    File dest = new File(fileManager.getCacheDir(), reportFileName + "." + ext);
                    Single single;
                    try {
                        FileDownloader.download(s, dest);
                        single = Single.just(dest);
                    } catch (IOException | NetworkException e) {
                        // IO and network failures become an error Single. Other exceptions are not
                        // caught here.
                        single = Single.error(e);
                    }
                    return single;
                }
            });
    }

    private String prepareReportName() {
        String reportFileName = control.getReportFileName();
        // User tags are replaced first and device tags second. An empty template is returned
        // unchanged, and no replacement is attempted.
        if (StringUtils.isNotEmpty(control.getReportFileName())) {
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            reportFileName = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(reportFileName, userInfo));
        }
        return reportFileName;
    }

    private Completable requestServerToSendPdf(final Collection<DatasourceItem> items,
                                               final NewSnappiiRequestor requestor) {
        return Completable.create(new Completable.CompletableOnSubscribe() {
            @Override
            public void call(final Completable.CompletableSubscriber completableSubscriber) {
                // Unlike makePdf, the name is prepared at subscription time, so each subscription
                // reads the current template and user info.
                final String reportName = prepareReportName();
                try {
                    requestor.sendDataItemsPDF(Lists.newArrayList(items), control, reportName, true,
                            new BaseAsyncHandler<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    // The server's result string is ignored, and a reply alone
                                    // completes the Completable.
                                    completableSubscriber.onCompleted();
                                }

                                @Override
                                public void onError(Exception e) {
                                    completableSubscriber.onError(e);
                                }
                            });
                } catch (IOException | JSONException e1) {
                    completableSubscriber.onError(e1);
                }
            }
        });
    }

}
