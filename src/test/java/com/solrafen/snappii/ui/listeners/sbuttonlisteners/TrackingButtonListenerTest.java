/*
 * Checks that a trip fails cleanly when the server is gone. The test launches the app, places the
 * device, signs in and opens the Trip tab, then closes the stub server before pressing "Start
 * tracking". It waits for the error toast, then checks that the start label is still shown and
 * that the AlarmManager holds no scheduled alarm.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A trip the server cannot open is not tracked: the visitor is told, the button stays a start
 * button and no sender is scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingButtonListenerTest {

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
    public void aTripTheServerCannotOpenIsNotTracked() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.moveTo(44.5646, -123.2620);
        host.login("demo@example.org", "demo-pass-1");
        host.openTab("Trip");
        // The server is closed only here, after sign-in, so the steps above run against a live
        // server and only the request made by the click below has nothing to reach.
        server.close();

        host.clickText("Start tracking");
        // Only the latest toast's text is compared, so an earlier toast with other text does not
        // end the wait.
        host.waitFor(() -> "Error while starting geotracking".equals(ShadowToast.getTextOfLatestToast()), "the error");
        assertTrue(host.withText("Start tracking") != null);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Any scheduled alarm would make this fail, so a sender set up despite the error is
        // caught.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
