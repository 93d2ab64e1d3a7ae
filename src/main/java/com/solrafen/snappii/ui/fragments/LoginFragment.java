/*
 * Shows a login dialog that sends the typed email and password, with the configured app id,
 * through NewSnappiiRequestor, which lives from onCreate to onDestroy. createLoginResponseHandler
 * routes the request's outcome back: success dismisses the dialog, shows a toast and passes the
 * login info to the listener set by setLoginListener, while an error re-enables the login button.
 * The dialog also offers a forgot-password link. When sign-up is enabled, it hands off either to
 * SignupFragment or to a custom sign-up form chosen by the configuration.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends DialogFragment {

    private Config config;
    /**
     * Created in onCreate and destroyed in onDestroy; the login button and the forgot-password
     * listener share it.
     */
    private NewSnappiiRequestor requestor;
    private LoginListener loginListener;

    private static final String TAG = LoginFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = new NewSnappiiRequestor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.login_layout, container, false);

        // Removes the title bar from the dialog's window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            config = SnappiiApplication.getConfig();

            final Button btnLogin = (Button) v.findViewById(R.id.btn_login);

            // The member ID label and field are made visible only when the member type is
            // ownerAssigned; otherwise they keep the visibility set in the layout.
            if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {

                TextView txt_member_id = (TextView) v.findViewById(R.id.textView5);
                txt_member_id.setVisibility(View.VISIBLE);
                EditText member_id = (EditText) v.findViewById(R.id.txt_member_id);
                member_id.setVisibility(View.VISIBLE);
            }

            final EditText txtLogin = (EditText) v.findViewById(R.id.txt_login_email);
            final EditText txtPass = (EditText) v.findViewById(R.id.txt_login_password);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {

                        // Disabling the button blocks repeat taps while the request is pending.
                        // Only the error listener turns it back on; on success the whole dialog is
                        // dismissed.
                        v.setEnabled(false);

                        Utils.hideKeyboard(v.getContext(), v);

                        final String username = txtLogin.getText().toString();
                        final String password = txtPass.getText().toString();

                        LoginResponseHandler loginResponseHandler = createLoginResponseHandler(username, password, v);

                        // The response arrives asynchronously through the handler that
                        // createLoginResponseHandler builds.
                        requestor.getUserLogin(username, password, SnappiiApplication.getConfig().getAppId(), loginResponseHandler.getAsyncHandler());
                    } catch (Exception exc) {
                        Log.e(TAG, "On login button click", exc);
                    }
                }
            });

            TextView btnForgot = (TextView) v.findViewById(R.id.btn_forgot_password);
            // The forgot-password listener reads the email field and uses the same requestor.
            btnForgot.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));

            Button btnSignup = (Button) v.findViewById(R.id.btn_signup);

            if (LoginUtils.isSignUpEnabled()) {
                btnSignup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        InputMethodManager mgr = (InputMethodManager) LoginFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(arg0.getWindowToken(), 0);

                        // The login dialog is dismissed before the sign-up screen appears, so only
                        // one of them is on screen.
                        LoginFragment.this.dismiss();

                        FragmentTransaction ft = getFragmentManager().beginTransaction();

                        // With no default sign-up form id, the built-in SignupFragment dialog is
                        // shown and given the current loginListener. Otherwise the custom form
                        // replaces the activity's content view and is added to the back stack so
                        // that Back returns from it.
                        if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
                            SignupFragment signupFragment = new SignupFragment();
                            signupFragment.setListener(loginListener);
                            signupFragment.show(ft, "dialog");
                        } else {
                            FormFragment formFragment = CustomLoginSignupFormFragment.create(config.getDefaultSignUpFormId());
                            ft.replace(android.R.id.content, formFragment)
                                    .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                                    .addToBackStack(null).commit();
                        }
                    }

                });
            }
            else {
                btnSignup.setVisibility(View.GONE);
            }

            localize(v);
        } catch (Exception e) {
            Log.e(TAG, "Login activity", e);
        }
        return v;
    }

    private void localize(View v) {
        ViewUtils.localizeView(v, R.id.textView1, "sortEmailAddressHeader");
        ViewUtils.localizeView(v, R.id.textView2, "passwordPlaceholder");
        ViewUtils.localizeView(v, R.id.textView4, "loginNotRegisteredText");
        ViewUtils.localizeView(v, R.id.textView5, "memberIdPlaceholder");
        ViewUtils.localizeView(v, R.id.btn_login, "loginButton");
        ViewUtils.localizeView(v, R.id.btn_forgot_password, "loginForgotPasswordText");
        ViewUtils.localizeView(v, R.id.btn_signup, "signUpNowButton");
    }

    /**
     * The view passed in is the login button, which the error listener re-enables.
     */
    private LoginResponseHandler createLoginResponseHandler(String username, String password, final View v) {
        LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), username, password, new LoginListener() {
            @Override
            public void onLogin(UserLoginInfo ulf) {
                LoginFragment.this.dismiss();

                Toast.makeText(LoginFragment.this.getActivity(), Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG).show();

                // The listener is optional; without one, a successful login only dismisses the
                // dialog and shows the toast.
                if (loginListener != null) {
                    loginListener.onLogin(ulf);
                }
            }
        });

        loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
            @Override
            public void onError() {
                v.setEnabled(true);
            }
        });

        return loginResponseHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requestor.destroy();
    }

    /**
     * Must be set before a sign-up tap for SignupFragment to receive it, because the listener is
     * handed over at that moment.
     */
    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

}
