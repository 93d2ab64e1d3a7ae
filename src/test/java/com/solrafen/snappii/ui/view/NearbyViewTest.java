/*
 * Finds a coffee place near a known point and reviews it while signed in. The test opens Places,
 * picks the Coffee category and checks the business listed with its distance, then opens it on the
 * map and checks the marker's title and position before going back. It then adds a four-star
 * review through the review dialog, waits for the text to show, and reads the stub server's state
 * to check the stored name, author and rating.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Places: a category of places near the visitor, its businesses with their distance, a
 * business on the map, and a review the signed-in visitor adds to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyViewTest {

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
    public void aPlaceNearbyGetsAReview() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.moveTo(44.5646, -123.2620);
        host.login("demo@example.org", "demo-pass-1");
        host.openTab("Places");
        host.clickText("Places near me");
        host.waitForText("Coffee");
        host.clickText("Coffee");
        // The label joins name and distance with a no-break space. Worked example: from the
        // device's point, 0.0016° of latitude is about 178 m and 0.0020° of longitude is about 159
        // m at that latitude, so the straight distance is about 238 m.
        host.waitForText("Riverfront Coffee (238\u00A0m)");

        host.clickText("Map");
        MapBusinessView map = host.findAll(MapBusinessView.class).get(0);
        host.waitFor(() -> map.getGoogleMap() != null && !map.getGoogleMap().getMarkers().isEmpty(), "the map");
        Marker place = map.getGoogleMap().getMarkers().get(0);
        assertEquals("Riverfront Coffee", place.getTitle());
        assertEquals(new LatLng(44.5630, -123.2600), place.getPosition());
        // Going back must return to the list, and pump runs the pending main-thread work before
        // the list is looked for again.
        host.current().onBackPressed();
        host.pump();

        host.waitForText("Riverfront Coffee (238\u00A0m)");
        host.clickText("Riverfront Coffee (238\u00A0m)");
        host.waitForText("No reviews yet");
        host.clickText("Add Review");
        // The review dialog is reached through its fragment's tag, since it is not part of the
        // activity's own views.
        Dialog review = ((DialogFragment) host.current().getFragmentManager()
                .findFragmentByTag("add_review_fragment")).getDialog();
        ((RatingBar) review.findViewById(R.id.review_rating)).setRating(4);
        ((EditText) review.findViewById(R.id.review_text)).setText("Great coffee before the game");
        review.findViewById(R.id.review_add_button).performClick();
        assertNotNull(host.waitForText("Great coffee before the game"));

        // The first stored review is taken from the server's state as JSON.
        JSONObject stored = new org.json.JSONObject(server.state().toString()).getJSONArray("reviews").getJSONObject(0);
        assertEquals("Riverfront Coffee", stored.getString("name"));
        // The author comes from the account signed in above, since the dialog only sets rating and
        // text.
        assertEquals("Demo User", stored.getString("author"));
        // A rating of 4 is stored as 4.0 and compared with no tolerance.
        assertEquals(4.0, stored.getDouble("rating"), 0);
    }
}
