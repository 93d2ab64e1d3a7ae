/*
 * A dialog that takes response text for one question, identified by questionId, and sends it
 * through the requestor's async addResponse. It reuses the layout of the question dialog and
 * follows the same steps. OK hides the keyboard and freezes the dialog. A blank entry, no
 * connection, a handler error or an exception while starting the request unfreezes it for a retry.
 * On success the callback runs before the dialog is dismissed.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class AddResponseFragment extends DialogFragment implements View.OnClickListener {
    private int questionId;
    private EditText editText;
    private Button buttonYes;
    private Button buttonNo;
    private NewSnappiiRequestor requestor;
    private Runnable callback;

    /**
     * Public no-argument constructor that the framework uses to re-create the fragment; requestor,
     * questionId and callback are only set by the other constructor.
     */
    public AddResponseFragment() {
        super();
    }

    /**
     * questionId names the question the response is attached to; callback may be null and runs
     * after a successful add.
     */
    public AddResponseFragment(NewSnappiiRequestor requestor, int questionId, Runnable callback) {
        super();
        this.requestor = requestor;
        this.questionId = questionId;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the question dialog, so the response text is read from the field
        // with id question.
        View view = inflater.inflate(R.layout.add_question, container, false);
        editText = (EditText) view.findViewById(R.id.question);
        buttonYes = (Button) view.findViewById(R.id.btnYes);
        buttonNo = (Button) view.findViewById(R.id.btnNo);
        getDialog().setTitle(Utils.getLocalString("addResponseTitle", "Response"));
        buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
        buttonYes.setText(Utils.getLocalString("okButton", "OK"));
        buttonYes.setOnClickListener(this);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(editText.getContext(), editText);
        // Freezing before the checks stops repeat taps from sending duplicate responses.
        setFreeze(true);
        // Whitespace-only text counts as blank and goes to the error path, which unfreezes.
        if (StringUtils.isBlank(editText.getText())) {
            showErrorAddResponse();
        } else {
            if (!Utils.isConnected()) {
                Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG)
                        .show();
                // The early return skips the error helper, so the dialog is unfrozen here.
                setFreeze(false);
                return;
            }
            try {
                requestor.addResponse(questionId, editText.getText().toString(), new BaseAsyncHandler<CommunityResponse>() {
                    @Override
                    public void onSuccess(CommunityResponse response) {
                        // The fragment may have left its activity by the time the handler runs;
                        // the success toast is shown only while an activity is attached.
                        Activity scopedActivity = getActivity();
                        if (scopedActivity != null) {
                            Toast.makeText(scopedActivity, "Response added", Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Unlike the question dialog, the callback runs before dismiss.
                        if (callback != null) {
                            callback.run();
                        }
                        dismiss();
                    }

                    @Override
                    public void onError(Exception error) {
                        showErrorAddResponse();
                    }
                });
            } catch (Exception e) {
                // Catches exceptions thrown while starting the request; errors that arrive later
                // go through onError.
                showErrorAddResponse();
            }
        }
    }

    /**
     * Shows the error toast and unfreezes the dialog; used by the blank-text, handler-error and
     * thrown-exception paths.
     */
    private void showErrorAddResponse() {
        Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG)
                .show();
        setFreeze(false);
    }


    /**
     * Freezing disables the inputs and makes the dialog non-cancellable, so it cannot be closed
     * mid-request.
     */
    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    /**
     * Changes only whether the inputs are enabled; cancelability is set separately in setFreeze.
     */
    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        buttonYes.setEnabled(enabled);
        buttonNo.setEnabled(enabled);
    }
}
