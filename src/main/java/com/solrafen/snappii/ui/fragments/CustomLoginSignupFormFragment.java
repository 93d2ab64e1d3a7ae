package com.solrafen.snappii.ui.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.solrafen.snappii.application.BusMessages;

import de.greenrobot.event.EventBus;

/**
 * A login or sign-up form shown over the current screen (from the settings screen or the login
 * dialog) instead of on a tab's form stack. Up and Back leave it through the fragment back stack,
 * and it closes itself once a user has signed in.
 */
public class CustomLoginSignupFormFragment extends FormFragment {

    public static CustomLoginSignupFormFragment create(String formControlId) {
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        Bundle arguments = new Bundle();
        arguments.putString("ControlId", formControlId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void prepareActionBar(boolean showBack) {
        super.prepareActionBar(showBack);
        // The form is always over another screen, so Up is always offered.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. A sign-in posted while this form is paused is missed, and
        // the form stays open.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void onEventMainThread(BusMessages.UserInfoChanged event) {
        // Missing or anonymous login info keeps the form open.
        if (event.loginInfo != null && !event.loginInfo.isAnonymous()) {
            close();
        }
    }

    private void close() {
        // The check skips a late event or click after detach, when there is no fragment manager.
        // popBackStack removes the top back-stack entry, which is expected to be this form.
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
