/*
 * Handles a browser button click by downloading a file and opening it in a viewer app. It falls
 * back to the SFormButtonClick behaviour when the control is not a file-download browser button.
 * The URL comes from the control's config or, when that is empty, from the form item's raw value
 * in the configured URL field. An XLSXDownloadTask does the download, and its completion callback
 * either opens the file with an ACTION_VIEW intent or shows an error toast that depends on
 * connectivity.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.XLSXDownloadTask;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SBrowserDownloadFileListener extends SFormButtonClick {

    private Context context;

    public SBrowserDownloadFileListener(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        // The control is looked up by this listener's id; a null result goes to super.execute().
        BrowserButton browserButton = BrowserButton.getBrowserControl(SnappiiApplication.getConfig().getControlById(getControlId()));

        if (browserButton != null && browserButton.isFileDownload()) {
            String url = browserButton.getUrl();

            if (StringUtils.isEmpty(url)) {
                // When the configured URL is empty, the form must have a datasource item to read
                // the URL from.
                DatasourceItem datasourceItem = getFormValue().getDatasourceItem();
                String urlFromDs = datasourceItem.getRawValues().get(browserButton.getUrlFieldId());
                // A missing or empty field value stops here with a toast, and nothing is
                // downloaded.
                if(!StringUtils.isNotEmpty(urlFromDs)){
                    Toast.makeText(context, "Nothing to download", Toast.LENGTH_SHORT).show();
                    return;
                }
                url = urlFromDs;
            }

            // A URL that URLUtil rejects gets a toast instead of a download.
            if(!URLUtil.isValidUrl(url)){
                Toast.makeText(context, "Can not download. Incorrect url", Toast.LENGTH_SHORT).show();
            }else{
                XLSXDownloadTask fileDownloader = new XLSXDownloadTask(context, url, true) {
                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                        if (!isHasErrors()) {
                            // On success the file is passed as a file Uri with the task's MIME
                            // type. resolveActivity checks that some app can view it, since
                            // startActivity would throw if none could.
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(file), getMimeType());
                            if(newIntent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(newIntent);
                            }else{
                                Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
                            }
                        }else {
                            String msg;
                            // The message depends on connectivity when the task finishes: offline
                            // gives the no-connection text, otherwise a general network error.
                            if(!Utils.isConnected()) {
                                msg = Utils.getLocalString("noInternetConnection", "No internet connection");
                            }else{
                                msg = Utils.getLocalString("networkErrorTitle", "Network error");
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                fileDownloader.execute();
            }
        } else {
            // Browser buttons that are not file downloads, and controls that cannot be resolved,
            // get the base form button behaviour.
            super.execute();
        }
    }
}
