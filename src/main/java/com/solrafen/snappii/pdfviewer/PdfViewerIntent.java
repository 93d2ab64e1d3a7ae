package com.solrafen.snappii.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * The intent that shows a local PDF file in a PDF viewer app of the device. Starting it throws
 * ActivityNotFoundException when no viewer is installed.
 */
public class PdfViewerIntent {

    private static final String PDF_MIME_TYPE = "application/pdf";

    private PdfViewerIntent() {
    }

    /**
     * filePath must not be null; new File(null) throws NullPointerException.
     */
    public static Intent create(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), PDF_MIME_TYPE);
        // Lets the viewer read the file the data uri points to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A context that is no activity can only start the viewer in a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
