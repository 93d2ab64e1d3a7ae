/*
 * Adds three events to data source 1 through server commands, two of them with a location. It then
 * places the device at a fixed spot, opens the Event map tab and checks the pins, a pin's info
 * window, the path from a pin to directions, and the map's list. Marker clicks go through the
 * GoogleMap that the view exposes. texts gathers every TextView string in a view tree for the
 * window checks.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced map: the Event map tab pins the events of their data source that have a
 * place; a pin's window charts its venue; a pin leads to the event and on to directions from here;
 * the map's list shows the events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedMapViewTest {

    /**
     * Started and seeded once for the class, before the app is launched.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        // Locations are "lat,lng" strings. The empty one gives an event without a place, which
        // gets no pin but still shows in the list at the end.
        addEvent("Home opener", "44.5595,-123.2815");
        addEvent("Pep rally", "");
        addEvent("Civil war", "44.0582,-123.0686");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static void addEvent(String title, String location) throws Exception {
        // The title and location are placed into the values JSON of an add command for data source
        // 1.
        StubServer.command("cmd", "addDataSourceItem", "dataSourceId", "1",
                "query", "{\"values\": {\"title\": \"" + title + "\", \"location\": \"" + location + "\"}}");
    }

    @Test
    public void eventsArePinnedAndLeadToDirections() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        // Set before the tab opens, so the visitor's pin and the start of the directions use this
        // spot.
        host.moveTo(44.5646, -123.2620);
        host.openTab("Event map");
        AdvancedMapView map = host.findAll(AdvancedMapView.class).get(0);
        // Polls until the map exists and holds exactly this many markers, which covers loading
        // from the server.
        host.waitFor(() -> map.getGoogleMap() != null && map.getGoogleMap().getMarkers().size() == 6, "the pins"); // the visitor, 3 seeded events, 2 added

        GoogleMap googleMap = map.getGoogleMap();
        List<LatLng> pins = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            pins.add(marker.getPosition());
        }
        // containsAll checks only these three positions; the other pins' places are not asserted.
        // LatLng equality compares the coordinates.
        assertTrue(pins.containsAll(List.of(new LatLng(44.5646, -123.2620), new LatLng(44.5595, -123.2815),
                new LatLng(44.0582, -123.0686))));

        // A pin's window charts the capacity of the event's own venue, its related item.
        Marker opener = googleMap.getMarkers().get(pins.indexOf(new LatLng(44.5595, -123.2815)));
        // indexOf on pins works because pins was built in getMarkers order.
        googleMap.click(opener.getPosition(), opener);
        View window = googleMap.getInfoWindow();
        host.waitFor(() -> texts(window, new ArrayList<>()).contains("Reser Stadium"), "the venue chart in the pin's window");
        // The other venue must be absent, so the chart shows only this event's related venue.
        assertFalse(texts(window, new ArrayList<>()).contains("Gill Coliseum"));

        Marker civilWar = googleMap.getMarkers().get(pins.indexOf(new LatLng(44.0582, -123.0686)));
        googleMap.click(civilWar.getPosition(), civilWar);
        googleMap.clickInfoWindow(civilWar);
        // Clicking the info window leads to the event's detail screen.
        host.waitForText("Civil war");
        host.clickText("Get directions");
        // The first intent the app sent to another app is taken as the directions.
        Intent directions = host.toOtherApps().get(0);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the spot set by moveTo and daddr is the event's location. The value -123.2620
        // prints as -123.262 because the double loses its trailing zero.
        assertEquals("http://maps.google.com/maps?saddr=44.5646,-123.262&daddr=44.0582,-123.0686",
                directions.getDataString());

        host.current().onBackPressed();
        host.pump();
        // The bottom menu button offers the map's List view.
        host.current().findViewById(R.id.bottom_menu_button).performClick();
        host.clickText("List");
        assertNotNull(host.waitForText("Home opener"));
        // The event without a place appears in the list even though it has no pin.
        assertNotNull(host.waitForText("Pep rally"));
        assertNotNull(host.waitForText("Civil war"));
    }

    /**
     * Walks the tree depth first, parent before children, appending to out and returning it.
     * Subclasses of TextView such as buttons count too.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
