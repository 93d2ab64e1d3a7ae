/*
 * Robolectric tests, with native graphics so a real map can draw, that drive the app through
 * AppHost against a stub server. The first test logs in, starts tracking, and moves the device
 * three times. It then fires alarms so the kept fixes are sent to the DynamoDB table, and checks
 * the map's pin and route before stopping the trip. The second test turns tracking off from the
 * tracking notification instead of the button. The helpers read the stub server's JSON state and
 * the fixes stored on the device.
 */
package com.solrafen.snappii.service.geotracking;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.database.orm.GeotrackingLocationHelper;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.advanced.map.GeotrackingMapView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The tracking button opens a trip on the server, the collector keeps each fix, the sender
 * puts them into the trip's DynamoDB table, the trips map follows the trip and draws its route, and
 * the button closes the trip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeotrackingManagerTest {

    /**
     * One stub server serves both tests; it is opened in startServer and closed in stopServer.
     */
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
    public void aTrackedTripIsSentAndDrawn() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.moveTo(44.5646, -123.2620);
        host.login("demo@example.org", "demo-pass-1");
        // Twenty finished trips first, so that this one is past the first page of trips
        for (int i = 0; i < 20; i++) {
            // Each of these trips is added to data source 6 with isActive "false" and a fixed
            // location.
            StubServer.command("cmd", "addDataSourceItem", "dataSourceId", "6", "query",
                    "{\"values\": {\"traveller\": \"Fan\", \"isActive\": \"false\", \"location\": \"44.56,-123.27\"}}");
        }
        host.openTab("Trip");
        host.clickText("Start tracking");
        host.waitForText("Stop tracking");
        // The trip just opened is the last item in data source 6, after the twenty added above.
        JsonObject trip = trip();
        assertEquals("Demo User", trip.get("traveller").getAsString());
        assertEquals("true", trip.get("isActive").getAsString());

        host.moveTo(44.5646, -123.2620);
        host.moveTo(44.5546, -123.2520);
        host.moveTo(44.5446, -123.2420);
        // The three moves must first be stored on the device before the alarms run the sender.
        host.waitFor(() -> points() == 3, "the fixes to be kept");
        host.fireAlarms();
        host.waitFor(() -> sent(server).size() == 3, "the fixes to reach DynamoDB");
        // Items are in DynamoDB's attribute-value JSON, so the session id is read from its "S"
        // (string) entry. It must match the session id of the open trip.
        assertEquals(trip.get("sessionId").getAsString(),
                sent(server).get(2).getAsJsonObject().getAsJsonObject("sessionId").get("S").getAsString());
        // Fixes that have been sent are removed from the device, so the count drops back to 0.
        host.waitFor(() -> points() == 0, "the sent fixes to leave the device");

        host.clickText("Trips on the map");
        GeotrackingMapView map = host.findAll(GeotrackingMapView.class).get(0);
        LatLng end = new LatLng(44.5446, -123.2420);
        // The map is null until it loads, so the check also waits for a marker at the trip's last
        // fix.
        host.waitFor(() -> map.getGoogleMap() != null && map.getGoogleMap().getMarkers().stream()
                .anyMatch(marker -> end.equals(marker.getPosition())), "the trip's pin at its last fix");
        host.clickText("Show routes");
        GoogleMap googleMap = map.getGoogleMap();
        host.waitFor(() -> !googleMap.getPolylines().isEmpty(), "the route");
        // The route's points are expected in the order of the three fixes.
        assertEquals(List.of(new LatLng(44.5646, -123.2620), new LatLng(44.5546, -123.2520), end),
                googleMap.getPolylines().get(0).getPoints());

        // Going back from the map and pumping the looper brings the screen with the tracking
        // button back.
        host.current().onBackPressed();
        host.pump();
        host.clickText("Stop tracking");
        host.waitForText("Start tracking");
        host.waitFor(() -> "false".equals(trip().get("isActive").getAsString()), "the trip to close");
    }

    @Test
    public void theNotificationSwitchesTrackingOff() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.moveTo(44.5646, -123.2620);
        host.login("demo@example.org", "demo-pass-1");
        host.openTab("Trip");
        host.clickText("Start tracking");
        host.waitForText("Stop tracking");

        android.app.NotificationManager notifications = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The tracking notification, with id 248, carries a "Switch Off" text. Sending its content
        // intent acts like tapping it.
        android.app.Notification on = org.robolectric.Shadows.shadowOf(notifications).getNotification(248);
        assertEquals("Switch Off", org.robolectric.Shadows.shadowOf(on).getContentText().toString());
        on.contentIntent.send();
        host.waitForText("Start tracking");
        host.waitFor(() -> "false".equals(trip().get("isActive").getAsString()), "the trip to close");
        // Once switched off, no tracking service for "track_trip" should still be running.
        assertEquals(false, GeotrackingManager.checkTrackingServicesAreRunning(host.current(), "track_trip"));
    }

    /** The latest trip on the server. */
    private static JsonObject trip() {
        // The server state keys its items by data source id as a string; "6" holds the trips.
        JsonArray trips = server.state().getAsJsonObject("items").getAsJsonArray("6");
        return trips.get(trips.size() - 1).getAsJsonObject();
    }

    /** The points in the trips' DynamoDB table. */
    static JsonArray sent(StubServer server) {
        // Reads the items of the geotracking table from the stub server's state.
        return server.state().getAsJsonObject("dynamo").getAsJsonObject("geotracking").getAsJsonArray("items");
    }

    /** The fixes the collector keeps on the device. */
    static int points() {
        // Each call opens its own helper and closes it in the finally block. A SQLException is
        // rethrown as an AssertionError.
        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getCollectedLocations("track_trip").size();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        } finally {
            helper.close();
        }
    }
}
