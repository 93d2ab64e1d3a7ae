/*
 * Performs a login or sign-up on the server for form actions of type submitLogin or submitSignUp,
 * then passes the synchronous call result to a login response handler. run proceeds only when
 * connected. sendAction chooses the path from the action type, and run stores the returned
 * ActionResult and its success flag. Both paths end in parseLoginResponse, which wraps the call
 * result in a LoginSignupActionResult that also carries the entered email and password.
 */
package com.solrafen.snappii.submit.tasks;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.transferobjects.LoginValue;
import com.solrafen.snappii.network.transferobjects.SignUpValue;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.LoginSignupActionResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

class SendToLoginSignupTask extends FormSubmitTask {
    /**
     * Passed to the LoginResponseHandler; the factory supplies the application context.
     */
    private Context context;

    public static final String TAG = SendToLoginSignupTask.class.getSimpleName();

    public SendToLoginSignupTask(FormAction action, SFormValue formValue, Context context) {
        super(action, formValue);
        this.context = context;
    }

    @Override
    public void run() {
        // When offline neither the success flag nor the result is touched, so getResult stays null
        // for a fresh task.
        if (Utils.isConnected()) {
            ActionResult result = sendAction(getAction(), getFormValue());
            setSuccessfullyFinished(result.isSuccess());
            setActionResult(result);
        }
    }

    private ActionResult sendAction(FormAction action, SFormValue formValue) {
        ActionResult result;
        try {
            // The action type must match exactly. Any other type gives a failed result with the
            // text Action wrong instead of an exception.
            switch (action.getActionType()) {
                case "submitLogin":
                    result = sendToLogin(action, formValue);
                    break;
                case "submitSignUp":
                    result = sendToSignUp(action, formValue);
                    break;
                default:
                    result = new ActionResult();
                    result.setSuccess(false);
                    result.setResult("Action wrong");
                    break;

            }
        } catch (Exception e) {
            Log.e(TAG, "sendToLoginSignup", e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
        }

        return result;
    }

    private ActionResult sendToLogin(FormAction action, SFormValue formValue) throws Exception {
        Log.d(TAG, "Send to login: " + formValue.toString());
        final LoginValue loginValue = formValue.getLoginValue();
        // The success message is set before the call so the login listener can later copy it into
        // the result; the localized lookup falls back to the given English text.
        loginValue.setSuccessMessage(Utils.getLocalString("loginSuccessMessage", "Your login is successful."));
        // The app id from the application config is sent along with the entered credentials.
        SyncCallResult callResult = getRequestor().getUserLogin(loginValue.getEmail(), loginValue.getPassword(), SnappiiApplication.getConfig().getAppId(), null);

        return parseLoginResponse(callResult, loginValue);

    }

    private ActionResult sendToSignUp(FormAction action, SFormValue formValue) throws Exception {
        Log.d(TAG, "Send to sign up: " + formValue.toString());

        final SignUpValue signUpValue = formValue.getSignUpValue();
        signUpValue.setSuccessMessage(Utils.getLocalString("signupSuccessMessage", "You have successfully registered"));

        String appName = SnappiiApplication.getConfig().getAppId();
        SyncCallResult callResult = getRequestor().signupUser(signUpValue.getEmail(), signUpValue.getPassword(), signUpValue.getUserName(), signUpValue.getCompanyId(), signUpValue.getCompany(), signUpValue.getCompanySize(), signUpValue.getPhoneNumber(), signUpValue.getJobTitle(), signUpValue.getMemberId(), signUpValue.getCustom(), appName, null);

        // The sign-up reply is handled exactly like a login reply, since a SignUpValue can be
        // passed where a LoginValue is expected.
        return parseLoginResponse(callResult, signUpValue);

    }

    private ActionResult parseLoginResponse(SyncCallResult callResult, final LoginValue loginValue) {
        // The call result goes into the LoginSignupActionResult, the object run later asks for
        // success; the email and password are attached next to it.
        final LoginSignupActionResult loginSignupActionResult = new LoginSignupActionResult(callResult);
        loginSignupActionResult.setEmail(loginValue.getEmail());
        loginSignupActionResult.setPassword(loginValue.getPassword());

        LoginListener loginListener = new LoginListener() {
            @Override
            public void onLogin(UserLoginInfo userLoginInfo) {
                loginSignupActionResult.setResult(loginValue.getSuccessMessage());
            }
        };

        LoginResponseHandler loginHandler = new LoginResponseHandler(context, loginValue.getEmail(), loginValue.getPassword(), loginListener, false);
        loginHandler.handleSyncLogin(callResult, false);

        // This is the same object the listener captured, so any text the listener sets appears in
        // the returned result.
        return loginSignupActionResult;
    }

}
