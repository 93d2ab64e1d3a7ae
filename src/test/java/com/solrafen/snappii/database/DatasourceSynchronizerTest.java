/*
 * Drives the Events tab through an offline add, edit and delete, then checks that the queued
 * changes reach the stub server once the connection returns. One server is started for the class
 * and closed after it. While offline, each change shows in the list at once, but the server keeps
 * its three events. After going online and broadcasting a connectivity change, the test polls the
 * server until the edited event appears and the deleted one is gone. It then checks the exact set
 * of titles, the list and the sync notification.
 */
package com.solrafen.snappii.database;

import static com.solrafen.snappii.testing.Views.cell;
import static com.solrafen.snappii.testing.Views.fill;
import static com.solrafen.snappii.testing.Views.find;
import static com.solrafen.snappii.testing.Views.waitForTitles;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TabHost;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Events list's server data source while the device is offline: an event added and
 * then edited, and another deleted, on the device's copy are queued, and reach the server once the
 * connection is back (connectivity receiver, OfflineSubmitService, DatasourceSynchronizer).
 */
@RunWith(RobolectricTestRunner.class)
public class DatasourceSynchronizerTest {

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
    public void eventsChangedOfflineReachTheServerWhenTheDeviceIsOnlineAgain() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // The Views helpers search under the decor view for labelled views and titles.
        View root = main.getWindow().getDecorView();
        waitForTitles(host, root, "Football home opener", "Volleyball vs. Washington", "Basketball tip-off");

        // Going offline before Add makes the add, edit and delete go only to the device's copy and
        // be queued.
        AppHost.setOnline(false);
        find(root, "Add").performClick();
        // pump runs pending main-looper work, so the form opened by Add exists before fill types
        // into it.
        host.pump();
        fill(root, "Relay meet", "Track and field", "5");
        find(root, "Submit").performClick();
        waitForTitles(host, root, "Relay meet", "Football home opener", "Volleyball vs. Washington", "Basketball tip-off");
        find(root, "Edit").performClick();
        host.pump();
        // The edit button is looked up inside the cell for that title, so the edit reaches the
        // event just added and not another row.
        cell(root, "Relay meet").findViewById(R.id.edit_button).performClick();
        host.pump();
        fill(root, "Relay meet (final)");
        find(root, "Submit").performClick();
        waitForTitles(host, root, "Relay meet (final)", "Football home opener", "Volleyball vs. Washington", "Basketball tip-off");
        find(root, "Edit").performClick();
        host.pump();
        cell(root, "Volleyball vs. Washington").findViewById(R.id.delete_button).performClick();
        waitForTitles(host, root, "Relay meet (final)", "Football home opener", "Basketball tip-off");
        // Three records: neither the new event nor the deletion has reached the server yet.
        assertEquals(3, server.records(1, "title", "price").size());

        AppHost.setOnline(true);
        // setOnline(true) comes before the broadcast, so the receiver woken by it finds the device
        // online.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two separate waits, because the queued add and the removal may reach the server in
        // either order.
        host.waitFor(() -> server.records(1, "title", "price").containsKey("Relay meet (final)"), "the queued event on the server");
        host.waitFor(() -> !server.records(1, "title", "price").containsKey("Volleyball vs. Washington"), "the queued removal on the server");
        // Exactly these titles: the edit renamed the added event instead of adding a second
        // record, and the deleted event is gone.
        assertEquals("[Basketball tip-off, Football home opener, Relay meet (final)]", server.records(1, "title", "price").keySet().toString());
        waitForTitles(host, root, "Relay meet (final)", "Football home opener", "Basketball tip-off");
        host.waitForNotification("Data was successfully synced");
    }
}
