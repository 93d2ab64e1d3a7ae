/*
 * Starts a login. If the config names no default login form, a login dialog fragment is shown.
 * Otherwise the configured login form is pushed onto the form manager as a new form value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class LoginClickListener implements Executor {
    private TabBottomAppActivity activity;

    public LoginClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        // Blank means null, empty or whitespace-only, so any of these selects the built-in login
        // dialog.
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setLoginListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    // Runs only after a successful login. It re-renders the activity and has it
                    // rebuild its options menu.
                    activity.renderApp();
                    activity.invalidateOptionsMenu();
                }
            });
            // Shows the fragment as a dialog through a new fragment transaction, tagged "dialog".
            loginFragment.show(ft, "dialog");
        }  else {
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }
}
