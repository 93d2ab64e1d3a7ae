/*
 * Runs the app against a stub server with a signed-in user who has started tracking, then cuts the
 * connection and feeds two GPS fixes. The test checks that an alarm round sends nothing while the
 * fixes stay kept. After the connection comes back, one more alarm round must send both fixes and
 * empty the store.
 */
package com.solrafen.snappii.service.geotracking;

import static org.junit.Assert.assertEquals;
import static com.solrafen.snappii.service.geotracking.GeotrackingManagerTest.points;
import static com.solrafen.snappii.service.geotracking.GeotrackingManagerTest.sent;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sender sends nothing while the device is offline: the fixes stay on the device and all go
 * out at the first alarm after the connection is back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationSenderServiceTest {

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
    public void fixesWaitForTheConnection() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        // Gives the location service a first fix before the login and the start of tracking.
        host.moveTo(44.5646, -123.2620);
        host.login("demo@example.org", "demo-pass-1");
        host.openTab("Trip");
        host.clickText("Start tracking");
        host.waitForText("Stop tracking");

        // The setting is static and covers the whole application: the active network becomes null.
        AppHost.setOnline(false);
        // Each moveTo first idles the main looper for a minute, so these two fixes are a minute
        // apart.
        host.moveTo(44.5646, -123.2620);
        host.moveTo(44.5546, -123.2520);
        host.waitFor(() -> points() == 2, "the fixes to be kept");
        host.fireAlarms();
        // Gives the app's own threads time to make any send the alarm started, so the zero below
        // is not read too early.
        Thread.sleep(1000);
        host.pump();
        assertEquals(0, sent(server).size());
        assertEquals(2, points());

        AppHost.setOnline(true);
        host.fireAlarms();
        // waitFor pumps and polls for up to 20 seconds.
        host.waitFor(() -> sent(server).size() == 2 && points() == 0, "the kept fixes to be sent");
    }
}
