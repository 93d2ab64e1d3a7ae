/*
 * Downloads a PDF to a file named for the URL with a pdf extension. When asked, it opens the file
 * in a PDF viewer once the download has finished without errors.
 */
package com.solrafen.snappii.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.pdfviewer.PdfViewerIntent;

import java.io.File;

public class PDFDownloadTask extends FileDownloadTask {

    private static final String TAG = PDFDownloadTask.class.getName();
    private boolean showPDFAfterDownload = false;

    public PDFDownloadTask(Context context, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
        super(context, url, showProgressDlg);
        File resultFile = fileManager.getFile(url, "pdf");
        // Setting the destination here makes the parent's doInBackground use this file instead of
        // its default one.
        this.setDst(resultFile);
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        // The parent dismisses the progress dialog before the viewer is launched.
        super.onPostExecute(resultFile);
        if (this.showPDFAfterDownload && !isHasErrors()) {
            try {
                // A missing viewer shows a toast instead.
                Intent intent = PdfViewerIntent.create(this.context, resultFile.getAbsolutePath());
                this.context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, ex.toString());
                Toast.makeText(this.context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        }
    }

}
