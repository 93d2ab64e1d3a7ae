/*
 * Builds the settings screen from the settings preference XML, localizes the two category titles
 * and attaches click handlers that open location settings, log in or out, edit the profile, sign
 * out of OAuth data sources and clear WebView cookies. Entries that do not apply to this app are
 * removed from their category inside onCreate: OAuth logout when no OAuth data source exists, and
 * cookie clearing when the configuration has no web view. onResume refreshes the location and
 * distance-unit summaries, the user rows and the action bar title each time the screen returns.
 * UserInfoChanged messages from the event bus keep the user rows current while the fragment is
 * resumed.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private LocationPreference locationPreference;

    private DistanceUnitPreference distanceUnitPreference;

     private UserInfoPreference userInfoPreference;

    private UpdateProfilePreference updateProfilePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyActionBarStyle();

        ActionBar actionBar = getActivity().getActionBar();
        // The up arrow and the options menu are enabled only when the host activity has an action
        // bar, because getActionBar returns null for themes without one.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        PreferenceManager.getInstance();
        addPreferencesFromResource(R.xml.settings);

        // The casts and calls below assume the settings XML declares these keys with these
        // preference types; a missing key gives null, and the next call on it throws.
        PreferenceCategory userInfoCategory = (PreferenceCategory) findPreference("user_info_cat");
        userInfoCategory.setTitle(Utils.getLocalString("userInfoButton", "User Info"));

        PreferenceCategory appSettingsCategory = (PreferenceCategory) findPreference("app_settings_cat");
        appSettingsCategory.setTitle(Utils.getLocalString("settingsTitle"));

        locationPreference = (LocationPreference) findPreference("pref_location");
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LocationSettingsActivity.class);
                // The location screen is started with a "goal" extra of 0, and returning false
                // leaves the click unconsumed, so the framework's default handling still runs.
                intent.putExtra("goal", 0);
                startActivity(intent);
                return false;
            }
        });

        distanceUnitPreference = (DistanceUnitPreference) findPreference("pref_distance_unit");
        userInfoPreference = (UserInfoPreference) findPreference("pref_user_info");
        userInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
                // This is an identity check against the EMPTY_USER sentinel. With no signed-in
                // user a login flow starts; with any other user the tap logs out.
                if (info == UserLoginInfo.EMPTY_USER) {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    Config config = SnappiiApplication.getConfig();
                    // A configured default login form takes precedence and is pushed onto the form
                    // manager. Only when that id is null, empty or whitespace is the built-in
                    // LoginFragment dialog shown.
                    if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                        SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
                        SnappiiApplication.getFormManager().pushForm(sFormValue);
                    } else {
                        LoginFragment fragment = new LoginFragment();
                        fragment.show(ft, "user_info_fragment");
                    }

                } else {
                    LoginUtils.logout();
                }
                return false;
            }
        });

        updateProfilePreference = (UpdateProfilePreference) findPreference("pref_update_profile");
        updateProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                UpdateUserFragment newFragment = new UpdateUserFragment();
                newFragment.setLoginListener(new LoginListener() {

                    @Override
                    public void onLogin(UserLoginInfo loginInfo) {
                        // A successful profile update marks the user as changed in the shared
                        // PreferencesListener singleton.
                        PreferencesListener.getInstance().setUserChanged(true);
                    }
                });

                newFragment.show(ft, "dialog");
                return false;
            }
        });



        // Sets the initial state of the user rows. onResume and the UserInfoChanged handler repeat
        // this later.
        updateUserInfoCategory();

        Preference oAuthLogoutPreference = findPreference("pref_oauth_logout");
        if (DataSourceUtils.hasDataSourceWithOAuth()) {
            oAuthLogoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The OAuth logout and the user-changed flag run in doInBackground.
                    // onPostExecute runs on the main thread and closes the activity, checking
                    // getActivity() because the fragment may have been detached while the task
                    // ran.
                    AsyncTask<Void, Void, Void> backgroundTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            DataSourceUtils.logoutFromOAuthDataSources();
                            PreferencesListener.getInstance().setUserChanged(true);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    };
                    backgroundTask.execute();
                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(oAuthLogoutPreference);
        }

        PreferenceCategory appDataCategory = (PreferenceCategory) findPreference("data_cat");

        final Preference clearCookiesPreference = findPreference("pref_clear_cookies");
        if (SnappiiApplication.getConfig().isWebViewExist()) {
            // CookieSyncManager is created before CookieManager is used, as older API levels
            // require. The entry is enabled only while cookies exist and is checked again after
            // each clear.
            CookieSyncManager.createInstance(getActivity());

            clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());
            clearCookiesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCookies(getActivity());
                    clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());

                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(clearCookiesPreference);
        }

        findPreference("clearUnfinishedPreference");

        Preference clearConfigCache = findPreference("clear_config_cache");
        appDataCategory.removePreference(clearConfigCache);
        clearConfigCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears both the config cache and the pending-update config cache. A null app
                // module leaves both untouched.
                SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                if (appModule != null) {
                    appModule.getConfigCache().clear();
                    appModule.getPendingUpdateConfigCache().clear();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Applies the current app theme to the host activity's action bar through the app module's
     * presenter. It runs before onCreate touches the action bar.
     */
    private void applyActionBarStyle() {
        Config config = SnappiiApplication.getConfig();

        SnappiiApplication gsaApp = SnappiiApplication.getInstance();
        ActionBarPresenter actionBarPresenter = gsaApp.getAppModule().getActionBarPresenter();
        actionBarPresenter.applyStyle(getActivity(), SnappiiApplication.getAppTheme());
    }

    /**
     * Asks both user-dependent rows to refresh themselves. It is shared by onCreate, onResume and
     * the bus event handler.
     */
    private void updateUserInfoCategory() {
        userInfoPreference.update();
        updateProfilePreference.update();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with unregister in onPause, so this fragment receives bus events
        // only while it is resumed.
        EventBus.getDefault().register(this);

        locationPreference.updateSummary();
        distanceUnitPreference.updateSummary();
        updateUserInfoCategory();

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(Utils.getLocalString("settingsButton", "Settings"));
            }
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * The event bus delivers UserInfoChanged here on the main thread, based on the
     * onEventMainThread method name. For an anonymous user whose login change the app module says
     * needs a reload, the login/logout row is disabled.
     */
    public void onEventMainThread(BusMessages.UserInfoChanged event) {

        updateUserInfoCategory();

        if (event.loginInfo.isAnonymous()) {
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            if (appModule.shouldReloadAfterLoginChange(event.loginInfo)) {
                userInfoPreference.setEnabled(false);
            }
        }
    }

    /**
     * Static, so other code can clear cookies without a fragment instance. Both branches remove
     * every cookie, including session cookies, and persist the removal.
     */
    public static void clearCookies(Context context) {
        // API 22+ clears cookies through CookieManager directly; older versions go through CookieSyncManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The null callback ignores the removal result. flush() then writes the cleared store
            // to persistent storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On the older path, removal is bracketed by startSync and stopSync, and sync() writes
            // the result out.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
     }

}
