/*
 * Logs a visitor in through the Login tab's form against the stub server and waits until the tab
 * list changes. It then logs out from the action bar menu and compares the rebuilt tab list with
 * the visitor's. The stub server is started once for the class and closed after it.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Tabs by user type: a visitor sees Login and Sign up but not the members-only tab; a logged-in
 * user sees Members instead; the action bar's logout restarts the app as it was.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTypeTabsTest {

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
    public void theMembersTabIsShownOnlyToLoggedInUsers() {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        // Kept so it can be compared, in order, with the tabs after logout.
        List<String> visitorTabs = host.tabTitles();
        assertTrue(visitorTabs.contains("Login") && visitorTabs.contains("Sign up"));
        assertFalse(visitorTabs.contains("Members"));

        host.openTab("Login");
        host.enterText("login_email", "demo@example.org");
        host.enterText("login_password", "demo-pass-1");
        host.click("login_submit");
        // The test polls for the Members tab rather than checking right after the click.
        host.waitFor(() -> host.tabTitles().contains("Members"), "the members tab");
        assertEquals("user", SnappiiApplication.getInstance().getUserInfo().getUserType());
        assertFalse(host.tabTitles().contains("Login"));
        assertFalse(host.tabTitles().contains("Sign up"));

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        // Logout must produce a new main activity instance; while the old one is current, or
        // another activity type is, the wait goes on.
        host.waitFor(() -> host.current() != main && host.current() instanceof TabBottomAppActivity, "the app's restart");
        // assertEquals on lists compares order too, so the restarted app must list the same tabs
        // in the same order.
        assertEquals(visitorTabs, host.tabTitles());
    }
}
