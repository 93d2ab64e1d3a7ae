/*
 * Fetches a zipped HTML bundle over HTTP and unpacks it into a directory that the file manager
 * names for the URL, then tells the SWebView to show the bundle. The existence of the directory
 * serves as the cache check, so a bundle that is already unpacked is not fetched again.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HTMLBundleDownloader extends AsyncTask<String, Void, File> {

    private static final String TAG = HTMLBundleDownloader.class.getSimpleName();
    private ProgressDialog dlg;
    private String zipFileURL = "";
    private FileManager fileManager;
    private File resultDir;
    private SWebView sWebView;

    public HTMLBundleDownloader(String zipFileURL, SWebView sWebView) {
        this.zipFileURL = zipFileURL;
        this.fileManager = SnappiiApplication.getInstance().getFileManager();
        this.sWebView = sWebView;
    }

    @Override
    protected void onPreExecute() {
        dlg = ProgressDialog.show(sWebView.getContext(), "", Utils.getLocalString("loadingLabel"), true);
    }

    @Override
    protected File doInBackground(String... args) {
        try {
            resultDir = fileManager.getFile(this.zipFileURL);
            if (!resultDir.exists()) {
                // Created before the request, so the directory already exists while the download
                // is in progress; the catch below removes it on failure.
                resultDir.mkdir();

                OkHttpClient httpClient = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder()
                        .get()
                        .url(this.zipFileURL)
                        .build();

                Response response = httpClient.newCall(request).execute();
                // isSuccessful covers HTTP codes 200 to 299. Any other status fails with the
                // response message and goes to the cleanup in the catch.
                if (!response.isSuccessful()) {
                    throw new Exception(response.message());
                }

                InputStream is = response.body().byteStream();
                IOUtils.unzip(is, resultDir);
            }
        } catch (Exception exc) {
            Log.e(TAG, "HTMLBundleDownloader on doInBackground:", exc);
            // The directory is removed with its contents, so a partial unzip does not block a
            // retry.
            FileUtils.deleteQuietly(resultDir);
        }
        return resultDir;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (this.dlg != null) {
            this.dlg.dismiss();
        }
        // Called whether or not the download succeeded, after the dialog is dismissed.
        this.sWebView.showHtmlBundle();
    }

}
