/*
 * Drives the whole app against a local StubServer. It logs in, searches the place tab for pizza,
 * opens the first hit, and submits a four-star review through the add-review dialog. It then
 * checks three things: the review row, the average rating bar, and the rating the server stored.
 * The server is started once for the class and its state is read back as JSON to check what the
 * app sent.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Business;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Reviews: a fan finds a place on the Find a place tab, reviews it, and the place shows the
 * review and its rating.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewListViewTest {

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
    public void aFanReviewsAPlace() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.login("demo@example.org", "demo-pass-1");
        host.waitFor(() -> host.tabTitles().contains("Members"), "login");

        host.openTab("Find a place");
        SearchView search = host.find(SearchView.class, "place search");
        ((TextView) search.findViewById(R.id.txt_search)).setText("pizza");
        search.findViewById(R.id.btn_search).performClick();
        ListView places = search.findViewById(android.R.id.list);
        // Results arrive after the search click, so items are read only once the list has an
        // adapter.
        host.waitFor(() -> places.getAdapter() != null, "the places");
        assertEquals("Monroe Street Pizza", ((Business) places.getItemAtPosition(0)).getName());
        // Clicking row 0 opens the place, and pump lets that click's work run so the place view
        // can be found next.
        places.performItemClick(null, 0, 0);
        host.pump();

        ReviewListView place = host.find(ReviewListView.class, "the place");
        ListView reviews = place.findViewById(R.id.review_list);
        // The place starts with no reviews, so the single row awaited below can only be the one
        // this test adds.
        assertEquals(0, reviews.getCount());
        place.findViewById(R.id.btn_add_review).performClick();
        host.pump();
        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.review_rating)).setRating(4);
        ((TextView) review.findViewById(R.id.review_text)).setText("Great slices after the game.");
        review.findViewById(R.id.review_add_button).performClick();
        // The saved review appears only after a round trip, so the count is polled rather than
        // asserted at once.
        host.waitFor(() -> reviews.getCount() == 1, "the new review");

        BusinessReviews.Review shown = (BusinessReviews.Review) reviews.getItemAtPosition(0);
        assertEquals("Great slices after the game.", shown.getText());
        // The dialog has only rating and text fields, so the author name has to come from the
        // logged-in account.
        assertEquals("Demo User", shown.getAuthor());
        // With one review of 4 stars the average is 4, and the 0.01 tolerance absorbs float
        // rounding.
        assertEquals(4f, ((RatingBar) place.findViewById(R.id.review_avg_rating)).getRating(), 0.01);
        // The first entry of the server's reviews array carries the same rating, so the rating was
        // sent and not only drawn on screen.
        assertEquals(4.0, server.state().getAsJsonArray("reviews").get(0).getAsJsonObject().get("rating").getAsDouble(), 0.01);
    }
}
