/*
 * Decides how to present the results of a form submission and reports the outcome to an optional
 * listener. The constructor scans the results once, keeping the first failed result and the last
 * login/signup result. handle() then gives priority to the login/signup result, then to the error,
 * and then, only when messages are enabled, to the first response that can be shown as a web page
 * or dialog, falling back to a success toast. The listener hears onHandled or onError. With
 * messages off and no error or login result, handle only reports onHandled.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormSubmitResultsHandler {
    private final Context context;
    private final List<ActionResult> submitResults;
    private final Control formControl;
    private ActionResult errorResult = null;
    /**
     * If several LoginSignupActionResult entries exist, this holds the last one, because init
     * overwrites it on each match.
     */
    private LoginSignupActionResult loginSignupActionResult = null;
    private boolean wasLoggedIn = false;
    private boolean isShowMessages = false;

    private HandleListener handleListener;

    public FormSubmitResultsHandler(Context context, Control formControl, List<ActionResult> results) {
        this.context = context;
        this.submitResults = results;
        this.formControl = formControl;
        init();
    }

    /**
     * When false, handle shows no dialogs or toasts and pushes no web forms; only the login
     * handling and the listener callbacks still run.
     */
    public void setShowMessages(boolean isShowMessages) {
        this.isShowMessages = isShowMessages;
    }


    public void setHandleListener(HandleListener handleListener) {
        this.handleListener = handleListener;
    }

    /**
     * This context is used for the login handler and the dialogs, while the constructor's context
     * is used for toasts.
     */
    public void handle(Context context) {

        if (loginSignupActionResult != null) {

            LoginResponseHandler loginResponseHandler = new LoginResponseHandler(context,
                    loginSignupActionResult.getEmail(),
                    loginSignupActionResult.getPassword(),
                    new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userInfo) {
                            if (isShowMessages) {
                                showSuccessfulMessage(loginSignupActionResult.getResult());
                            }

                        }
                    });
            // The listener outcome below depends only on the login/signup result's own isSuccess,
            // not on whether onLogin is ever called.
            loginResponseHandler.handleSyncLogin(loginSignupActionResult.getRawResult(), true);

            if (loginSignupActionResult.isSuccess()) {
                notifyHandled();
            } else {
                notifyError();
            }

        } else if (errorResult != null) {
            // A login/signup result takes precedence even when another result failed, so this
            // branch runs only when there is no login/signup result.
            handleError(context);
        } else if (isShowMessages) {
            boolean isCustomResult = false;

            AlertDialog.Builder resultDialog = new AlertDialog.Builder(context)
                    .setCancelable(false);

            // Results are examined in list order, and the loop stops at the first html, message or
            // url result with non-blank text; status, blank and unknown types are skipped. For
            // example, [status, message "Saved", url] shows only the "Saved" dialog.
            for (ActionResult result : submitResults) {
                String responseType = result.getResponseType();
                String responseText = result.getResult();
                if ("html".equals(responseType)) {
                    if (StringUtils.isNotBlank(responseText)) {
                        SFormValue formValue = new SFormValue("html-button");
                        SWebViewValue value = new SWebViewValue();
                        value.setControlId("web-item");
                        value.setHtml(responseText);
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm(formValue);
                        // For html and url results the listener is told right after the form is
                        // pushed, whereas the message case waits for the OK button.
                        notifyHandled();
                        isCustomResult = true;
                    } else {
                        continue;
                    }
                } else if ("message".equals(responseType)) {
                    if (StringUtils.isNotBlank(responseText)) {
                        resultDialog.setTitle(Utils.getLocalString("formSubmissionTitle"))
                                .setMessage(responseText).setPositiveButton(Utils.getLocalString("okButton"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        notifyHandled();
                                    }
                                }
                        );
                        resultDialog.create().show();
                        isCustomResult = true;
                    } else {
                        continue;
                    }
                } else if ("status".equals(responseType)) {
                    continue;
                } else if ("url".equals(responseType)) {
                    if (StringUtils.isNotBlank(responseText)) {
                        SFormValue formValue = new SFormValue("html-button");
                        SWebViewValue value = new SWebViewValue();
                        value.setControlId("web-item");
                        value.setUrl(responseText);
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm(formValue);
                        notifyHandled();
                        isCustomResult = true;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                break;
            }
            // When no result produced a web page or dialog, including when every result was a
            // status or blank, the success toast is shown and onHandled fires at once.
            if (!isCustomResult) {
                showSuccessfulMessage(Utils.getLocalString("formSubmissionSuccessMessage"));
                notifyHandled();
            }
        } else {
            notifyHandled();
        }
    }


    private void notifyError() {
        if (handleListener != null) {
            handleListener.onError();
        }
    }

    private void showSuccessfulMessage(String defaultMessage) {
        String successMessage = "";
        // The toast text is chosen in this order: the UniversalForm's configured message, then the
        // PDF form control's message, then the supplied default. A blank configured message counts
        // as absent.
        if (formControl instanceof UniversalForm && StringUtils.isNotBlank(((UniversalForm) formControl).getSuccessfulSubmitMessage())) {
            successMessage = ((UniversalForm) formControl).getSuccessfulSubmitMessage();
        } else if (PdfFormControl.isPdfFormControl(formControl) && StringUtils.isNotBlank(PdfFormControl.getPdfControl(formControl).getSuccessfulSubmitMessage())) {
            successMessage = PdfFormControl.getPdfControl(formControl).getSuccessfulSubmitMessage();
        }
        if (successMessage.isEmpty()) {
            successMessage = defaultMessage;
        }
        Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
    }

    private void init() {
        errorResult = null;
        loginSignupActionResult = null;
        for (ActionResult result : submitResults) {
            if (!result.isSuccess() && errorResult == null) {
                errorResult = result;
            }
            if (result instanceof LoginSignupActionResult) {
                loginSignupActionResult = (LoginSignupActionResult) result;
            }
        }

    }

    public interface HandleListener {
        void onHandled();

        void onError();
    }

    private void notifyHandled() {
        if (handleListener != null) {
            handleListener.onHandled();
        }
    }

    private void handleError(Context context) {
        // The listener hears onError before the dialog is shown, and the dialog's OK button only
        // dismisses it, with no further callback.
        notifyError();

        if (isShowMessages) {
            AlertDialog.Builder resultDialog = new AlertDialog.Builder(context)
                    .setCancelable(false);
            resultDialog.setTitle(Utils.getLocalString("formSubmissionErrorTitle"))
                    .setMessage(errorResult.getResult()).setPositiveButton(Utils.getLocalString("okButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            resultDialog.create().show();
        }
    }


}
