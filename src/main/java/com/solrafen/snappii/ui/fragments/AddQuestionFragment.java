/*
 * A dialog that takes question text and submits it through the requestor, then runs the callback
 * once the async handler reports success. Pressing OK hides the keyboard and freezes the dialog
 * before any check. Blank text, no connection, a handler error or an exception while starting the
 * request each unfreeze it, so the user can edit and retry. Cancel just dismisses.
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
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class AddQuestionFragment extends DialogFragment implements View.OnClickListener {
    private Button buttonYes;
    private EditText editText;
    private Button buttonNo;
    private NewSnappiiRequestor requestor;
    private Runnable callback;

    /**
     * Public no-argument constructor that the framework uses to re-create the fragment; requestor
     * and callback are only set by the other constructor.
     */
    public AddQuestionFragment() {
        super();
    }

    /**
     * The requestor sends the question; callback, which may be null, runs after a successful add.
     */
    public AddQuestionFragment(NewSnappiiRequestor requestor, Runnable callback) {
        super();
        this.requestor = requestor;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.add_question, container, false);
        editText = (EditText) v.findViewById(R.id.question);
        buttonYes = (Button) v.findViewById(R.id.btnYes);
        buttonNo = (Button) v.findViewById(R.id.btnNo);

        // Dialog title, button labels and toasts all come from Utils.getLocalString, with the
        // second argument used as the default text.
        getDialog().setTitle(Utils.getLocalString("addQuestionTitle", "Question"));

        buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
        buttonYes.setText(Utils.getLocalString("okButton", "OK"));
        buttonYes.setOnClickListener(this);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(editText.getContext(), editText);
        // Freezing first keeps a second tap from starting another request while this one is
        // pending.
        setFreeze(true);

        // Empty or whitespace-only text is refused without contacting the server, and the error
        // path unfreezes the dialog.
        if (StringUtils.isBlank(editText.getText())) {
            showErrorAddQuestion();
        } else {
            if (!Utils.isConnected()) {
                Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG)
                        .show();
                // This early return skips the error helper, so the dialog has to be unfrozen here.
                setFreeze(false);
                return;
            }
            try {
                requestor.addQuestion(editText.getText().toString(), new BaseAsyncHandler<CommunityQuestion>() {
                    @Override
                    public void onSuccess(CommunityQuestion question) {
                        // The result arrives later, and the fragment may have left its activity by
                        // then; in that case the toast is skipped.
                        Activity scopedActivity = getActivity();
                        if (scopedActivity != null) {
                            Toast.makeText(getActivity(), Utils.getLocalString("searchQuestionAddedTitle"), Toast.LENGTH_LONG)
                                    .show();
                        }
                        // The dialog is dismissed before the callback runs.
                        dismiss();
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        showErrorAddQuestion();
                    }
                });
            } catch (Exception e) {
                // Catches exceptions thrown while starting the request, which the async handler
                // never sees.
                showErrorAddQuestion();
            }
        }
    }

    /**
     * Shared by the blank-text, handler-error and thrown-exception paths; each one ends by
     * unfreezing the dialog.
     */
    private void showErrorAddQuestion() {
        Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG)
                .show();
        setFreeze(false);
    }


    /**
     * Freezing disables the inputs and also stops the dialog being cancelled by back or an outside
     * touch.
     */
    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    /**
     * Toggles only the text field and the two buttons; it does not change whether the dialog can
     * be cancelled.
     */
    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        buttonYes.setEnabled(enabled);
        buttonNo.setEnabled(enabled);
    }

}
