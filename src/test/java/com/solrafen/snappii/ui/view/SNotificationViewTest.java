/*
 * Opens the Deals tab, waits for the deals list to load from the server, then checks it holds two
 * deals with the second named Team store. It then taps that row and checks that the opened deal
 * view shows the deal's text.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SDealValue;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The deals list: the Deals tab lists the server's notifications and a tap shows one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SNotificationViewTest {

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
    public void theDealsTabListsTheServersNotificationsAndOpensOne() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Deals");
        SNotificationView list = host.find(SNotificationView.class, "deals list");
        // The deals load after the tab opens, so the count is read only once an adapter is set.
        host.waitFor(() -> list.getAdapter() != null, "the deals");
        assertEquals(2, list.getCount());
        assertEquals("Team store", ((SDealValue) list.getItemAtPosition(1)).getName());

        // Position and id are both 1, so a listener reading either one gets the second deal.
        list.performItemClick(null, 1, 1);
        host.pump();
        // pump above lets the tap's work run, so the deal view exists when find looks for it.
        SNotificationItemView deal = host.find(SNotificationItemView.class, "deal");
        assertEquals("20% off jerseys this week.",
                ((TextView) deal.findViewById(R.id.txt_notification_text)).getText().toString());
    }
}
