package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.widget.TabHost;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

/**
 * Moves to the control the navigation button points at: a control on the current form is
 * scrolled into view, a tab on the tab bar is selected, and anything else is opened as a form on
 * top of the current tab.
 */
public class SNavigationButtonClick implements Executor {

    private final Context context;
    private final NavigationButton button;
    private final FormView formView;

    public SNavigationButtonClick(Context context, NavigationButton button, FormView formView) {
        this.context = context;
        this.button = button;
        this.formView = formView;
    }

    @Override
    public void execute() {
        String targetId = button.getReferControlId();
        // A button with no target does nothing.
        if (targetId == null) {
            return;
        }

        // A target on the current form wins over a tab or form with the same id.
        if (formView != null && isOnForm(formView.getControl(), targetId)) {
            formView.navigateToControl(targetId);
            return;
        }

        FormManager formManager = SnappiiApplication.getFormManager();
        // From here on, targetId may be a tab's id instead of the configured one. The form pushed
        // below also uses it.
        targetId = tabShowing(targetId);
        // The tab host can only be found from an Activity. With any other context, the target is
        // pushed as a form.
        if (formManager.containsTab(targetId) && context instanceof Activity) {
            TabHost tabHost = (TabHost) ((Activity) context).findViewById(android.R.id.tabhost);
            if (tabHost != null) {
                // Selecting the tab runs the activity's tab-change handling, which shows the tab's
                // form stack. Tabs moved into the More tab are not on the bar and fall through.
                tabHost.setCurrentTabByTag(targetId);
                // Navigation stops only when the bar now shows the target. Otherwise the target
                // falls through and is pushed as a form.
                if (targetId.equals(tabHost.getCurrentTabTag())) {
                    return;
                }
            }
        }

        // Reached for targets that are neither on the current form nor selectable on the tab bar.
        formManager.pushForm(new SFormValue(targetId), FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
    }

    /**
     * The id of the tab whose screen is the control (a list or map tab keeps the configured id on
     * its screen and gets a new one itself), else the id itself.
     */
    private static String tabShowing(String controlId) {
        // The first tab wrapping the control wins.
        for (Control tab : SnappiiApplication.getConfig().getTabs()) {
            Control screen = tab.getWrappedControl();
            if (screen != null && controlId.equals(screen.getControlId())) {
                return tab.getControlId();
            }
        }
        return controlId;
    }

    /**
     * Searches every page of the form, not only the visible one. A null form or null pages give
     * false.
     */
    private static boolean isOnForm(Control formControl, String controlId) {
        List<List<Control>> pages = formControl != null ? formControl.getPages() : null;
        if (pages != null) {
            for (List<Control> page : pages) {
                for (Control control : page) {
                    if (controlId.equals(control.getControlId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
