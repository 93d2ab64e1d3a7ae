/*
 * Runs the app under a customized build class, against a stub server started once for the class,
 * and follows one anonymous launch through a login. Before login it checks the app module type and
 * the crash-report custom data. After the credentials are submitted it waits for the start
 * activity to show an alert, then checks the alert's message and that the app module is gone.
 */
package com.solrafen.snappii.application.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.MenuItem;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.acra.ACRA;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A build whose customizableApp flag is set loads through CustomizableAppLoader. Anonymous,
 * the app opens; once a user logs in the app reloads, asks the server for its app info, which says
 * not active, and the splash shows the expired message instead of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomizableAppLoaderTest.CustomizableBuild.class)
public class CustomizableAppLoaderTest {

    /** The app as a customizable build: R.bool.customizableApp answers true, all else as shipped. */
    public static class CustomizableBuild extends SnappiiApplication {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once on the first call and reused, so every lookup goes through the same
            // wrapper.
            if (resources == null) {
                Resources shipped = super.getResources();
                // Shares the shipped assets, display metrics and configuration, so every other
                // resource resolves as in the shipped app.
                resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // True for customizableApp whatever the shipped value; any other id falls
                        // through to the shipped boolean.
                        return id == R.bool.customizableApp || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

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
    public void aLoggedInUserOfANotActiveAppSeesTheExpiredMessage() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        assertTrue(SnappiiApplication.getInstance().getAppModule() instanceof CustomizedAppModule);
        // Before login the crash data marks the Production branch and not a customized app.
        assertEquals("Production", ACRA.getErrorReporter().getCustomData("Branch"));
        assertEquals("false", ACRA.getErrorReporter().getCustomData("isCustomizedApp"));

        // The login menu item is visible to an anonymous user, and it is selected directly on the
        // activity rather than tapped.
        MenuItem login = host.menuItem(R.id.menu_login);
        assertTrue(login.isVisible());
        main.onOptionsItemSelected(login);
        host.pump();
        host.enterText("login_email", "demo@example.org");
        host.enterText("login_password", "demo-pass-1");
        host.click("login_submit");

        // Waits until three things hold together: the start activity is current, an alert exists,
        // and that alert is showing.
        host.waitFor(() -> host.current() instanceof StartActivity && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the load error");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.invitedUserAccountExpired), shadowOf(error).getMessage().toString());
        // After the failed load no app module is left.
        assertNull(SnappiiApplication.getInstance().getAppModule());
    }
}
