/*
 * Handles a PDF form button tap by choosing between the inherited form opening and a PDF picked
 * from another app. If the configured control is not a PDF form or does not allow importing, the
 * tap goes straight to the parent's execute. Otherwise an option list is built: the form's own
 * document only when the control shows its default action, then always the pick option. With one
 * option the picker opens at once, and with two a cancelable dialog asks. The pick starts an
 * activity for result, and its request code carries the control id and result type.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a PDF form. When the form lets users bring their own PDF, the user first chooses between
 * the form's own document (if it is offered) and a PDF picked from another app; the picked file
 * comes back to the PDF form button view, which opens the form with it.
 */
public class SPdfButtonFormClick extends SFormButtonClick {

    /**
     * Used both as the pick option's key in the dialog and as the activityResultType value stored
     * with the pick request.
     */
    private static final String PICK_OPTION = "chooseFromAnotherApp";

    private final Context context;

    public SPdfButtonFormClick(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        PdfFormControl pdfControl = PdfFormControl.getPdfControl(SnappiiApplication.getConfig().getControlById(getControlId()));
        if (pdfControl == null || !pdfControl.isImportFormAnotherApp()) {
            super.execute();
            return;
        }

        // options and titles are filled in step, so the dialog's row index finds matching entries
        // in both. With the default action shown, row 0 is "default" and row 1 is the pick.
        final List<String> options = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        if (pdfControl.isShowDefaultControlAction()) {
            options.add("default");
            titles.add(Utils.getLocalString("openDefaultPdfOption", "Open form"));
        }
        options.add(PICK_OPTION);
        titles.add(Utils.getLocalString("chooseFromAnotherAppOption", "Choose PDF from another app"));

        // Only the pick option is present when the default action is hidden, so no dialog is
        // shown.
        if (options.size() == 1) {
            choosePdf();
            return;
        }

        new AlertDialog.Builder(context)
                .setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (PICK_OPTION.equals(options.get(which))) {
                            choosePdf();
                        } else {
                            // The qualified super call reaches SFormButtonClick's execute from
                            // inside the anonymous listener.
                            SPdfButtonFormClick.super.execute();
                        }
                    }
                })
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    private void choosePdf() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        Intent chooserIntent = Intent.createChooser(intent, "");
        // If nothing can handle the chooser intent, a toast is shown and no request code is
        // generated.
        if (chooserIntent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "No document sources", Toast.LENGTH_LONG).show();
            return;
        }
        // The result is matched to the PDF form button by its control id and this result type.
        SBundle sBundle = new SBundle(getControlId());
        sBundle.getBundle().putString("activityResultType", PICK_OPTION);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((Activity) context).startActivityForResult(chooserIntent, requestCode);
    }
}
