/*
 * Copies or downloads a file from a URL or local path to a destination on a background thread,
 * behind an optional progress dialog. The destination is the one set with setDst, or else the file
 * manager's file for the URL. An existing destination is kept without fetching it again unless
 * forceReplace is on.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public class FileDownloadTask extends AsyncTask<Void, Void, File> {

    private static final String TAG = FileDownloadTask.class.getName();

    protected String url = "";
    protected Context context;
    protected FileManager fileManager = null;
    protected ProgressDialog dlg = null;
    protected boolean showProgressDlg = true;
    protected boolean permanentStorage = false;
    private boolean forceReplace = false;
    private File dst = null;
    private boolean hasErrors = false;

    public FileDownloadTask(Context context, String url, boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        this.url = url;
        this.context = context;
        fileManager = new FileManager(context);
    }

    @Override
    protected void onPreExecute() {
        hasErrors = false;
        if (this.showProgressDlg) {
            dlg = ProgressDialog.show(this.context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File resultFile = this.getDst();
        boolean writing = false;
        try {
            if (resultFile == null) {
                resultFile = fileManager.getFile(url);
            }
            // An existing file counts as already fetched; forceReplace starts out false.
            if (!resultFile.exists() || this.isForceReplace()) {
                // URI.create runs before writing is set, so a malformed URL never deletes an
                // existing destination.
                URI uri = URI.create(url);
                writing = true;
                // A URL with no scheme, such as /sdcard/doc.pdf, or with the file scheme is copied
                // from local storage; other schemes go through FileDownloader.
                if (StringUtils.isEmpty(uri.getScheme()) || "file".equals(uri.getScheme())) {
                    File srcFile = new File(uri.getPath());
                    IOUtils.copy(srcFile, resultFile);
                } else {
                    FileDownloader.download(url, resultFile);
                }
            }
        } catch (Exception exc) {
            // Errors are not thrown; callers check isHasErrors, and the returned file may be
            // missing.
            hasErrors = true;
            if (writing) {
                // Only a file that this call started writing is deleted, so a partial copy or
                // download is not mistaken for a cached file next time.
                resultFile.delete();
            }
            Log.e(TAG, "On file save", exc);
        }
        return resultFile;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        try {
            if (this.showProgressDlg && dlg != null && dlg.isShowing()) {
                this.dlg.dismiss();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onPostExecute", ex);
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }
}
