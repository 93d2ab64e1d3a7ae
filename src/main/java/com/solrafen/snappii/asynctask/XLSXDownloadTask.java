/*
 * Downloads a file by URL unless a copy already exists, and records the MIME type of whichever
 * file is returned. doInBackground first looks for an existing file for the URL. Otherwise it
 * works out a MIME type from the URL's extension or, failing that, from a HEAD request's
 * content-type, derives a file extension from it and downloads into that file through the
 * inherited download. getMimeType exposes the stored type with a wildcard fallback.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class XLSXDownloadTask extends FileDownloadTask {

    private static final String TAG = XLSXDownloadTask.class.getSimpleName();

    /**
     * Empty until doInBackground sets it. It can become null when a lookup finds no match.
     */
    private String mimeType = "";

    public XLSXDownloadTask(Context context, String url, boolean showProgressDlg) {
        super(context, url, showProgressDlg);
    }

    @Override
    protected void onPreExecute() {
		// The inherited pre-execute step runs only while the device reports a connection.
		if (Utils.isConnected()) {
			super.onPreExecute();
		}
    }

    @Override
    protected File doInBackground(Void... params) {
        // An existing file is returned as-is, with no network access; only the MIME type is
        // refreshed from its extension.
        File resultFile = fileManager.getFileWithNameIfExists(url);
        if (resultFile != null && resultFile.exists()) {
            String extension = FilenameUtils.getExtension(resultFile.getAbsolutePath());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            String fileExt = "";
            mimeType = getMimeTypeFromUrl(url);

            if (StringUtils.isNotEmpty(mimeType)) {
                fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            // The extension may be empty or null when no MIME type was found or the type maps to
            // no known extension.
            resultFile = fileManager.getFile(url, fileExt);
            // A file already present at the computed path is returned without downloading.
            if (resultFile.exists()) {
                return resultFile;
            }
            setDst(resultFile);
            resultFile = super.doInBackground(params);
        }
        return resultFile;
    }

    private String getMimeTypeFromUrl(String url) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType;
        // A HEAD request is sent only when the URL carries no extension; a URL ending in .xlsx,
        // for example, resolves locally.
        if (StringUtils.isNotBlank(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            mimeType = "";
            OkHttpClient httpClient = HttpClientFactory.createHttpClient();
            Request request = new Request.Builder()
                    .head()
                    .url(url)
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseMimeType = response.header("content-type");
                    if (StringUtils.isNotEmpty(responseMimeType)) {
                        mimeType = responseMimeType;
                    }
                } else {
                    // A non-2xx reply becomes an IOException, so it takes the same logging path as
                    // network errors and leaves mimeType empty.
                    throw new IOException("Server request is unsuccessful");
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't determine mime type from server");
            }
        }
        return mimeType;
    }

    public String getMimeType() {
        return StringUtils.isNotEmpty(mimeType) ? mimeType : "*/*";
    }

}
