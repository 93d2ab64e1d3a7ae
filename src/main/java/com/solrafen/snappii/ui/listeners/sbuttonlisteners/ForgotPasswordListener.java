/*
 * Sends a password-reset request for an email address and reports the outcome with toasts. On
 * click it hides the keyboard and checks connectivity. It then reads the email from either a form
 * value or a text field and passes it to the requestor together with an asynchronous handler. The
 * constructor chosen decides the email source. The form-value constructor also stores the view, so
 * execute can replay the click on it. The handler's callbacks show their messages using the
 * context captured at click time.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements View.OnClickListener, Executor {

    public static final String TAG = ForgotPasswordListener.class.getSimpleName();

    /**
     * Holds the email read by the latest click. It is assigned only when a form value or text
     * field is present, so with neither set it keeps whatever an earlier click stored.
     */
    private String email;
    private TextView emailInput;
    private SFormValue formValue;
    private View view;
    private NewSnappiiRequestor requestor;

    public ForgotPasswordListener(TextView email, NewSnappiiRequestor requestor) {
        this.emailInput = email;
        this.requestor = requestor;
    }

    /**
     * Casts the SView to View so execute can pass it to onClick. With this constructor the email
     * comes from the form's login value.
     */
    public ForgotPasswordListener(SView view, SFormValue formValue, NewSnappiiRequestor requestor) {
        this.formValue = formValue;
        this.requestor = requestor;
        this.view = (View) view;
    }

    @Override
    public void onClick(final View v) {
        final Context context = v.getContext();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Dismisses the soft keyboard before any dialog or toast appears.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // When offline, only an informational dialog is shown and no request is made. Its single
        // button just cancels the dialog.
        if (!Utils.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The form value takes precedence over the text field when both could supply an email.
            if (formValue != null) {
                email = formValue.getLoginValue().getEmail();
            } else if (emailInput != null) {
                email = emailInput.getText().toString();
            }

            // Blank covers null, empty and whitespace-only input, so "   " yields the prompt toast
            // instead of a request.
            if (StringUtils.isBlank(email)) {
                Toast.makeText(context,
                        Utils.getLocalString("emailAddressForPasswordMessage"),
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    requestor.getForgotPassword(email, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Only a response body containing "Success" gives feedback; any other
                            // successful reply stays silent.
                            if (result.contains("Success")) {
                                Toast.makeText(context,
                                        Utils.getLocalString("emailButtonTappedMessage",
                                                "Email with password was send on your email."),
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Only API exceptions produce a toast. The snappii-specific message is
                            // used when a snappii code is present, otherwise the exception's own
                            // message. Errors of any other type are ignored.
                            if (e instanceof SnappiiApiException) {
                                SnappiiApiException snappiiHttpError = (SnappiiApiException) e;
                                String message;
                                if (snappiiHttpError.getSnappiiCode() != null) {
                                    message = snappiiHttpError.getSnappiiMessage();
                                } else {
                                    message = snappiiHttpError.getMessage();
                                }
                                Toast.makeText(context,
                                        message,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures thrown synchronously while the request is being issued;
                    // these are only logged.
                    Log.e(ForgotPasswordListener.TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void execute() {
        // Replays the click on the stored view, so this path relies on the three-argument
        // constructor having set it.
        onClick(view);
    }
}
