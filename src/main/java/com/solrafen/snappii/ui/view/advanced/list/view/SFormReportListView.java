/*
 * Vertical list of form reports that, when a report file is ready, offers to open or share it.
 * showReport asks the user to choose between viewing and sharing, then fires the matching Android
 * intent with the file URI and content type. If no app handles the intent, the error is logged and
 * a toast is shown.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class SFormReportListView extends SAdvancedListView implements FormReportListView {
    public final static String TAG = SFormReportListView.class.getSimpleName();

    public SFormReportListView(Context context) {
        super(context);
    }

    /**
     * Unlike the other list factories, this one sets no item edit view.
     */
    public static SFormReportListView createView(Context context,
                                                 FormReportList formReportListConfig,
                                                 AdvancedListPresenter advancedListPresenter,
                                                 DetailViewWrapper detailViewWrapper) {
        SFormReportListView view = new SFormReportListView(context);
        view.init(formReportListConfig, advancedListPresenter, detailViewWrapper);
        return view;
    }

    @Override
    public void showReport(final File reportFile, final String contentType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        // Localized labels fall back to "View" and "Share" when no translation is found.
        CharSequence[] variants = new CharSequence[2];
        variants[0] = Utils.getLocalString("viewReport", "View");
        variants[1] = Utils.getLocalString("shareReport", "Share");
        // With a null item listener, tapping a choice only marks it; View is preselected and
        // nothing happens until OK is pressed.
        builder.setSingleChoiceItems(variants, 0, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                // Any position other than 0 or 1, such as -1 when nothing is checked, leaves the
                // dialog open.
                int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (position == 0) {
                    viewReport(reportFile, contentType);
                    dialog.dismiss();
                } else if (position == 1) {
                    shareReport(reportFile, contentType);
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void shareReport(File file, String contentType) {
        try {
            // The file travels as an EXTRA_STREAM URI with its MIME type, so any app accepting
            // that type can be chosen.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(contentType);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            getContext().startActivity(share);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(getContext(), "No receivers", Toast.LENGTH_LONG).show();
        }
    }

    private void viewReport(File file, String type) {
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            // Data and type are set together, because setting them separately would clear the
            // value set first.
            view.setDataAndType(Uri.fromFile(file), type);
            getContext().startActivity(view);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(getContext(), "No viewers", Toast.LENGTH_LONG).show();
        }
    }
}
