/*
 * Opens the Stadium tab with the device placed at a known point, then waits until the map exists
 * and holds exactly two markers. It checks that the first marker is the venue, at its coordinates
 * and titled with its street address, and that the second is the device's own place. It then waits
 * for the camera to zoom past 2 and checks that the camera is centred between the two points.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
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
 * Map location: the Stadium tab pins the venue under its address and frames the venue and
 * the visitor's own place together.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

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
    public void theVenueAndTheVisitorAreBothInView() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.moveTo(44.5646, -123.2620);
        host.openTab("Stadium");
        MapView map = host.findAll(MapView.class).get(0);
        host.waitFor(() -> map.getGoogleMap() != null && map.getGoogleMap().getMarkers().size() == 2, "the pins");

        GoogleMap googleMap = map.getGoogleMap();
        Marker venue = googleMap.getMarkers().get(0);
        assertEquals(new LatLng(44.0582, -123.0686), venue.getPosition());
        assertEquals("2700 Leo Harris Pkwy, Eugene, OR 97401", venue.getTitle());
        // This is the same point given to moveTo above, and the test relies on the venue marker
        // being added before the device's.
        assertEquals(new LatLng(44.5646, -123.2620), googleMap.getMarkers().get(1).getPosition());

        // The camera frames the bounds of the two: it sits in their middle.
        host.waitFor(() -> googleMap.getCameraPosition().zoom > 2, "the camera");
        // The camera is read only after the zoom passes 2, so the check sees the framed camera and
        // not the starting one.
        CameraPosition camera = googleMap.getCameraPosition();
        // Worked example: the latitude midpoint is (44.0582 + 44.5646) / 2 = 44.3114 and the
        // longitude midpoint is (-123.0686 + -123.2620) / 2 = -123.1653, each checked within 1e-4
        // degrees.
        assertEquals(44.3114, camera.target.latitude, 1e-4);
        assertEquals(-123.1653, camera.target.longitude, 1e-4);
    }
}
