/*
 * Shows the outcome of a login or signup call to the user and forwards successful logins to a
 * LoginListener. Results come in two ways: synchronously through handleSyncLogin with a
 * SyncCallResult, or asynchronously through the AsyncHandler from getAsyncHandler. Both paths meet
 * in handleUserInfo for parsed user data and in handleError for server errors that carry a numeric
 * code. Error codes are turned into localized text, with the server message as a fallback, and
 * shown in modal dialogs. The optional OnErrorListener is called once the user dismisses most of
 * those dialogs. The showMessages flag turns off all the dialogs, but not the toasts.
 */
package com.solrafen.snappii.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class LoginResponseHandler {

    private static final String TAG = LoginResponseHandler.class.getSimpleName();

    /**
     * When false, no AlertDialog is built on any path; the not-activated error then reports to the
     * error listener at once, and other errors report nothing.
     */
    private boolean showMessages = true;
    private Context context;
    private String password;
    private String email;


    /**
     * Receives onLogin with the parsed user, or with UserLoginInfo.EMPTY_USER after the
     * verify-email dialog; handleSyncLogin refuses to run without it.
     */
    private LoginListener loginSignupListener;

    public LoginResponseHandler(Context context, String email, String password, LoginListener loginListener) {
        this.loginSignupListener = loginListener;
        this.context = context;
        this.password = password;
        this.email = email;
    }

    public LoginResponseHandler(Context context, String email, String password, LoginListener loginListener, boolean showMessages) {
        this(context, email, password, loginListener);
        this.showMessages = showMessages;
    }

    /**
     * Each call returns a new handler bound to this instance's context, email and password; its
     * success path always passes shouldLogin as true.
     */
    public AsyncHandler<UserLoginInfo> getAsyncHandler() {
        return new AsyncLoginHandler();
    }

    /**
     * shouldLogin decides whether LoginUtils.loginUser stores the session before the listener is
     * told; the listener call happens either way for an activated user.
     */
    public void handleSyncLogin(SyncCallResult loginResult, boolean shouldLogin) {

        if (loginSignupListener == null) {
            throw new IllegalStateException("Login handler must not be null");
        }
        // A body counts as success only if there is no error and the body looks like JSON; an
        // error-free but non-JSON body falls through to the branches below.
        if (!loginResult.hasError() && Utils.maybeJson(loginResult.validResponse)) {
            UserLoginInfo userLoginInfo = UserLoginInfo.parseFromString(loginResult.validResponse);
            handleUserInfo(context, userLoginInfo, password, shouldLogin);
        } else if (loginResult.exception instanceof SnappiiApiException) {
            handleError(loginResult.errorCode, loginResult.errorMessage, (SnappiiApiException) loginResult.exception);
        } else {
            handleUnknownError(loginResult.errorMessage);
        }
    }

    private void handleError(int errorCode, String defaultErrorMessage, SnappiiApiException exception) {
        switch (errorCode) {
            case 7: // account not activated
                handleNotActivatedError();
                return;
            case 30: // unknown email, may carry a suggested correction
                handleDidYouMeanError(defaultErrorMessage, exception);
                return;
            default:
                // Builds the resource key from the code, so code 12 looks up
                // "CommandExceptionCode12"; the empty default lets a missing entry fall back to
                // the server's own message.
                String localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + errorCode, "");
                if (StringUtils.isEmpty(localizedErrorMessage)) {
                    localizedErrorMessage = defaultErrorMessage;
                }
                handleUnknownError(localizedErrorMessage);
                return;
        }
    }

    private void handleDidYouMeanError(String defaultErrorMessage, SnappiiApiException exception) {
        String localizedErrorMessage;
        // This path takes the code from the exception, not from the errorCode argument; with a
        // suggestion, code 30 reads "CommandExceptionCode30Extended" and passes the suggested
        // email as a format argument.
        if (exception.getExtendedNodes().containsKey("didYouMean")) {
            String correctionEmail = exception.getExtendedNodes().get(
                    "didYouMean");
            localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode()
                    + "Extended", defaultErrorMessage, correctionEmail);
        } else {
            localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode(), defaultErrorMessage);
        }
        handleUnknownError(localizedErrorMessage);
    }


    /**
     * Optional; when null, notifyErrorHandled does nothing.
     */
    private OnErrorListener errorListener;

    public interface OnErrorListener {
        void onError();
    }

    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Reached for code 7; the Resend button asks the server to mail the activation link again to
     * the email given to this handler.
     */
    private void handleNotActivatedError() {
        if (!showMessages) {
            notifyErrorHandled();
            return;
        }

        String message = Utils.getLocalString("errorMessageRegistrationEmail",
                "To protect your privacy, you must verify your email address first. When you registered an email was sent to you. Please click the activation link in that email.");
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setCancelable(false);
        // The listener is notified as soon as the resend request has been started, so the toasts
        // reporting the send result may appear after it.
        builder.setPositiveButton("Resend", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    NewSnappiiRequestor.getSharedInstance()
                            .resendEmailConfirmation(email, new AsyncHandler<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    Toast.makeText(context, "Confirmation email has been sent successfully. Check your email", Toast.LENGTH_LONG)
                                            .show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(context, "Resend email confirmation error", Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                notifyErrorHandled();
            }
        }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                notifyErrorHandled();
            }
        });
        builder.show();
    }




    /**
     * With messages turned off this returns at once, so the error listener is not called on this
     * path.
     */
    private void handleUnknownError(String error) {
        if (!showMessages) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(error);
        builder.setCancelable(false);
        builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                notifyErrorHandled();
            }
        });
        builder.show();
    }


    /**
     * Only an activated account reaches onLogin with real data. An unverified one gets a dialog
     * whose OK button sends EMPTY_USER, or gets no callback at all when messages are off.
     */
    private void handleUserInfo(Context context, UserLoginInfo userLoginInfo, String password, boolean shouldLogin) {
        if (userLoginInfo.isActivated()) {
            if (shouldLogin) {
                LoginUtils.loginUser(userLoginInfo, password);
            }
            loginSignupListener.onLogin(userLoginInfo);
        } else if (showMessages) {
            String message = Utils.getLocalString("errorMessageRegistrationEmail",
                    "To protect your privacy, you must verify your email address first. When you registered an email was sent to you. Please click the activation link in that email.");
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Utils.getLocalString("signupSuccessWithConfirmationMessage", "Please verify your email."));
            builder.setMessage(message);
            builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    loginSignupListener.onLogin(UserLoginInfo.EMPTY_USER);
                }
            }).setCancelable(false).show();
        }
    }

    private void notifyErrorHandled() {
        if (errorListener != null) {
            errorListener.onError();
        }
    }

    /**
     * Async counterpart of handleSyncLogin: parsed results go to handleUserInfo with login
     * enabled, and API exceptions use their own code and message for handleError.
     */
    private class AsyncLoginHandler implements AsyncHandler<UserLoginInfo> {
        @Override
        public void onSuccess(UserLoginInfo result) {
            handleUserInfo(context, result, password, true);
        }

        @Override
        public void onError(Exception e) {
            // Non-API failures, such as network exceptions, are logged and shown as a toast even
            // when showMessages is false, and the error listener is not called.
            if (e instanceof SnappiiApiException) {
                SnappiiApiException typedException = (SnappiiApiException) e;
                handleError(typedException.getSnappiiCode(), typedException.getSnappiiMessage(), typedException);
            } else {
                Log.e(TAG, e.getMessage(), e);
                Toast.makeText(context, Utils.getLocalString("errorMessageLogin",
                        "Unable to login.  Please check that you have entered the correct email address and password"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
