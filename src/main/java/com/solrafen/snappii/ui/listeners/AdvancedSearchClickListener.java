package com.solrafen.snappii.ui.listeners;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.fragments.AdvancedSearchFragment;

/**
 * Opens the advanced search dialog for an advanced control; the given view is refreshed once the
 * user applies the search.
 */
public class AdvancedSearchClickListener implements View.OnClickListener {

    private final AdvancedControl advancedControl;
    private final Refreshable refreshable;

    public AdvancedSearchClickListener(AdvancedControl advancedControl, Refreshable refreshable) {
        this.advancedControl = advancedControl;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must live in an Activity, whose fragment manager hosts the dialog.
        FragmentTransaction ft = ((Activity) v.getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment fragment = new AdvancedSearchFragment();
        // The refreshable is kept only on this instance, not in the arguments. If the system
        // recreates the dialog it is lost, and apply then skips the refresh.
        fragment.setRefreshable(refreshable);

        Bundle arguments = new Bundle();
        // This key has to match what AdvancedSearchFragment reads in onCreateView.
        arguments.putString("guid", advancedControl.getControlId());
        fragment.setArguments(arguments);
        // show commits the transaction itself, under the tag "dialog".
        fragment.show(ft, "dialog");
    }
}
