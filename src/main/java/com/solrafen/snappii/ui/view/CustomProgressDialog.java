package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xfusion_media.oregon_athletics.R;

/**
 * Setters can be called before or after the views exist. Values are stored in fields and pushed to
 * the views once isCreated is true.
 */
public class CustomProgressDialog extends DialogFragment {


    private boolean isIntermediate;
    private String label;
    private int progressPercentage;
    private TextView labelView;
    private ProgressBar nonintermediateprogressBar;
    private ProgressBar intermediateprogressBar;
    private boolean isCreated = false; //whether the dialog views have been created yet


    /**
     * Use this static method the first time you create the CustomProgressDialog
     *
     * @param activity       the activity that created us.
     * @param label          the label that should appear underneath the progress bar.
     * @param isIntermediate pass true if you want the progressBar to be intermediate, which means
     *                       you don't specify a percentage. Or pass false to set it to be determinate
     *                       with a percentage.
     */
    public static CustomProgressDialog show(Activity activity, String label, boolean isIntermediate) {
        CustomProgressDialog customProgressDialog = new CustomProgressDialog();
        customProgressDialog.setLabel(label);
        customProgressDialog.setIntermediate(isIntermediate);
        // Called both before and after show(); both calls leave the fragment non-cancelable.
        customProgressDialog.setCancelable(false);
        customProgressDialog.show(activity.getFragmentManager(), customProgressDialog.getClass().getSimpleName());
        customProgressDialog.setCancelable(false);
        return customProgressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_progress_dialog, null);
        labelView = (TextView) v.findViewById(R.id.label);

        //set values for Non-intermediate progress bar
        nonintermediateprogressBar = (ProgressBar) v.findViewById(R.id.nonintermediate_progress_bar);
        nonintermediateprogressBar.setMax(100); //the progressbar should be max 100.

        intermediateprogressBar = (ProgressBar) v.findViewById(R.id.intermediate_progress_bar);

        // Must be set before the setters below run, or they would only store the values and never
        // update the newly inflated views.
        isCreated = true;

        if (savedInstanceState != null) {
            label = savedInstanceState.getString("label");
            isIntermediate = savedInstanceState.getBoolean("isIntermediate");
            progressPercentage = savedInstanceState.getInt("progressPercentage");
        }

        //initialize this dialog's variables to be correct
        setLabel(label);
        setIntermediate(isIntermediate);
        setProgressPercentage(progressPercentage);

        // The builder is made non-cancelable too, in addition to the fragment being made
        // non-cancelable in show().
        return new AlertDialog.Builder(getActivity()).setView(v).setCancelable(false).create(); //must call create to return an AlertDialog
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("label", label);
        outState.putBoolean("isIntermediate", isIntermediate);
        outState.putInt("progressPercentage", progressPercentage);
    }


    /**
     * Set the isIntermediate variable to true to use the intermediate progress dialog, or false to use the non-intermediate one
     */

    public void setIntermediate(boolean isIntermediate) {
        this.isIntermediate = isIntermediate;
        if (isCreated) //if it has already been created when this method is called, then set the visibility correctly
        {
            if (isIntermediate) {
                intermediateprogressBar.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the hidden bar still takes up its space in the
                // layout.
                nonintermediateprogressBar.setVisibility(View.INVISIBLE);
            } else {
                intermediateprogressBar.setVisibility(View.INVISIBLE);
                nonintermediateprogressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
        if (isCreated) {
            labelView.setText(label); //set the label to be the correct text
        }
    }

    /**
     * Sets the progress percentage of the nonintermediate progress bar.
     * Only matters if isIntermediate is set to false for this dialog
     *
     * @param progressPercentage the progress percentage of the nonintermediate progress bar
     */
    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
        if (isCreated) {
            //if the dialog has already been created when this method is called, then set the progressPercentage to the correct value. If not, this will be set in onCreateDialog()
            nonintermediateprogressBar.setProgress(progressPercentage);
        }
    }

}
