/*
 * Logs the user out and then re-renders the activity, so the redraw reflects the logged-out state.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.LoginUtils;

public class LogoutClickListener implements Executor {
    private TabBottomAppActivity activity;

    public LogoutClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        LoginUtils.logout();
        activity.renderApp();
    }
}
