/*
 * Manages an activity's action bar: its visibility, up affordance, background color and title,
 * plus the settings, login and logout menu items. configureMenu walks each menu item, localizing
 * its title with a default English text and setting its visibility from the config, tab index and
 * login state. processMenuItemClick then handles clicks on those same three items. Logout, and a
 * login finished through the login fragment, post a refresh event on the EventBus. Subclasses
 * supply the menu resource through getMenu and may override the protected hooks.
 */
package com.solrafen.snappii.application;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public abstract class ActionBarPresenter {
    private static final String TAG = ActionBarPresenter.class.getSimpleName();

    /**
     * Shows the action bar and enables the up affordance only when the current tab size is above
     * one. For example, a size of 2 enables it, while 1 or 0 disables it. Does nothing when the
     * activity has no action bar.
     */
    public void applyNavigation(Activity activity, FormManager formManager) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.show();
            int currentTabSize = formManager.getCurrentTabSize();
            if (currentTabSize > 1) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    public void applyStyle(Activity activity, AppTheme theme) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            applyStyleInternal(activity, actionBar, theme);
        }
    }

    /**
     * Hook for subclasses; the default shows the bar and paints it with the theme's navigation bar
     * color.
     */
    protected void applyStyleInternal(final Activity activity, ActionBar actionBar, AppTheme theme) {
        actionBar.show();
        actionBar.setBackgroundDrawable(new ColorDrawable(theme.getNavBarColor()));
    }

    public void setTitle(Activity activity, String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule, Config config, FormManager formManager, int tabIndex) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            localizeItem(item);

            checkItemVisibility(item, appModule, config, formManager, tabIndex);
        }
    }

    /**
     * Settings shows only on tab 0 when the config allows it. Login and logout show only on tab 0
     * when the config allows the login button and the current tab is at its first form: login when
     * the user is EMPTY_USER, logout otherwise. A null config hides all three. Returns true only
     * for these three ids.
     */
    protected boolean checkItemVisibility(MenuItem item, SnappiiAppModule appModule, Config config, FormManager formManager, int tabIndex) {
        boolean isFirstTab = tabIndex == 0;
        String currentTab = formManager.getCurrentTab();

        boolean isOneFormOnTab = SnappiiApplication.getFormManager().isFirstFormForTab(currentTab);
        boolean showLoginOnFirstTab = config != null && config.isShowLoginButtonOnFirstTab();
        boolean showLogin = isFirstTab && showLoginOnFirstTab && isOneFormOnTab;
        // Reference comparison: any user info object other than the EMPTY_USER constant counts as
        // logged in.
        boolean isUserLoggedIn = SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
        boolean showSettingsOnFirstTab = config != null && config.isShowSettingsButtonOnFirstTab();

        switch (item.getItemId()) {
            case R.id.menu_settings:
                item.setVisible(isFirstTab && showSettingsOnFirstTab);
                return true;
            case R.id.menu_login:
                item.setVisible(showLogin && !isUserLoggedIn);
                return true;
            case R.id.menu_logout:
                item.setVisible(showLogin && isUserLoggedIn);
                return true;
        }
        return false;
    }

    protected boolean localizeItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                item.setTitle(Utils.getLocalString("settingsButton", "Settings"));
                return true;
            case R.id.menu_login:
                item.setTitle(Utils.getLocalString("loginButton", "Login"));
                return true;
            case R.id.menu_logout:
                item.setTitle(Utils.getLocalString("logoutButton", "Logout"));
                return true;
        }
        return false;
    }

    /**
     * Returns true for the three handled ids, even when launching settings fails and is only
     * logged, and false for any other item.
     */
    public boolean processMenuItemClick(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                try {

                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                } catch (Exception exc) {
                    Log.e(TAG, "Open settings dialog error", exc);
                }
                return true;
            case R.id.menu_login:
                Config config = SnappiiApplication.getConfig();
                // A configured default login form is pushed onto the form manager. Otherwise a
                // LoginFragment dialog is shown, and only its login callback refreshes the app.
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    final SFormValue value = new SFormValue(config.getDefaultLoginFormId());
                    SnappiiApplication.getFormManager().pushForm(value);
                } else {
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    final LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setLoginListener(new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userInfo) {
                            refreshApp();
                        }
                    });
                    loginFragment.show(ft, "user_info_fragment");
                }
                return true;
            case R.id.menu_logout:
                LoginUtils.logout();
                refreshApp();
                return true;
        }
        return false;
    }

    protected void refreshApp() {
        // Posted sticky, so subscribers that register after this call still receive the latest
        // RefreshApplication event.
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }

    public abstract int getMenu();
}
