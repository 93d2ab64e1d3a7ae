/*
 * Starts sign-up in one of two ways. When the config names no default sign-up form, it shows a
 * SignupFragment dialog; otherwise it pushes that form onto the form manager. After a login
 * through the dialog, the app is re-rendered and the options menu is rebuilt.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.SignupFragment;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SignupClickListener implements Executor {

    private TabBottomAppActivity activity;

    public SignupClickListener(TabBottomAppActivity activity) {
        this.activity = activity;

    }

    public void execute() {
        final Config config = SnappiiApplication.getConfig();
        // isBlank treats null, empty and whitespace-only ids alike, and each of them selects the
        // dialog.
        if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

            SignupFragment signupFragment = new SignupFragment();
            signupFragment.setListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    activity.renderApp();
                    // Invalidating after renderApp makes the options menu be recreated for the new
                    // login.
                    activity.invalidateOptionsMenu();
                }
            });


            // DialogFragment.show commits the transaction itself, under the tag "dialog".
            signupFragment.show(ft, "dialog");


        } else {

            // A new form value keyed by the configured sign-up form id.
            SFormValue form = new SFormValue(config.getDefaultSignUpFormId());
            SnappiiApplication.getFormManager().pushForm(form);
        }


    }
}
