/*
 * Opens Settings through SettingsScreen and checks the user preference entries for a visitor. It
 * logs in through the login form launched from the user entry. Once the settings resume, it checks
 * the entries for the logged-in user and then logs out again. One stub server serves the class.
 */
package com.solrafen.snappii.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings, opened from the main screen's menu, logs a user in through the app's login
 * form shown over the settings (the settings receiver), then shows and logs out that user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void settingsLogAUserInAndOut() {
        AppHost host = AppHost.launch();
        PreferenceFragment settings = SettingsScreen.open(host);
        assertEquals("Login", settings.findPreference("pref_user_info").getTitle());
        assertFalse(settings.findPreference("pref_update_profile").isEnabled());
        // The cache-clearing entry is absent from the fragment altogether for this app.
        assertNull(settings.findPreference("clear_config_cache"));

        host.clickPreference("pref_user_info");
        host.enterText("login_email", "demo@example.org");
        host.enterText("login_password", "demo-pass-1");
        host.click("login_submit");
        // The preferences are read only after the settings fragment has resumed behind the closed
        // login form.
        host.waitFor(() -> settings.isResumed(), "the settings to come back");

        assertEquals("Logout", settings.findPreference("pref_user_info").getTitle());
        assertEquals("Demo User", settings.findPreference("pref_user_info").getSummary());
        assertTrue(settings.findPreference("pref_update_profile").isEnabled());

        // A second click on the same entry logs out, and its effect is checked without any wait.
        host.clickPreference("pref_user_info");
        assertEquals("Login", settings.findPreference("pref_user_info").getTitle());
        // This is a reference comparison: logout must leave the application holding the EMPTY_USER
        // object itself, not merely an equal one.
        assertTrue(SnappiiApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER);
    }
}
