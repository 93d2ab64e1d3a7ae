/*
 * Opens a PDF for a button view. If a local file for the URL already exists, it is shown in a PDF
 * viewer. If not and the device is online, the file is downloaded; offline, an error dialog
 * appears. The view is treated as an SPDFButtonView: it is cast to set the PDF URL, and it is
 * refreshed once a download completes.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloadTask;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {
    private static final String TAG = PDFRunListener.class.getName();

    private Context context;
    private String url;
    private SView view;

    public PDFRunListener(Context context, String url, SView view) {
        this.url = url;
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        FileManager fileManager = new FileManager(context);
        // The local file is derived from the URL with a "pdf" extension; when it exists, it is
        // opened without downloading again.
        File resultFile = fileManager.getFile(url, "pdf");

        ((SPDFButtonView) view).getValue().setPdfUrl(url);
        // The URL is recorded on the button's value before either branch runs, so both paths leave
        // the value pointing at this URL.
        if (resultFile.exists()) {
            try {
                Intent intent = PdfViewerIntent.create(context, resultFile.getAbsolutePath());
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.isConnected()) {
                PDFDownloadTask pdfDownloader = new PDFDownloadTask(context, url, true, true) {
                    @Override
                    protected void onPostExecute(File resultFile) {
                        super.onPostExecute(resultFile);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                pdfDownloader.execute();
            } else {
                // Offline with no local copy, only an error dialog is shown; its OK button cancels
                // it.
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                alertDialog.show();
            }
        }
    }
}
