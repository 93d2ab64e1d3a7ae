/*
 * Signs users in through the host, opens the seeded event from the Events tab, toggles its
 * favorite button and reads the Favorites tab, polling the views until each change shows. Both
 * tests use one stub server for the class, seeded with the event before them, and the second test
 * adds its own account. The helpers below find controls by id, read the button's title from its
 * first child and count favorite cells among the label views.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SLabelView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A logged-in fan adds an event to the favorites from its detail view; the button then
 * offers removal and the Favorites tab lists the event. Whether an event is a favorite is each
 * user's own, the Favorites tab lists only the signed-in user's, and removing it empties the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SAddToFavoritesClickTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        // Adds the event to data source 1 once for both tests.
        server.command("cmd", "addDataSourceItem", "dataSourceId", "1",
                "query", "{\"values\": {\"title\": \"Homecoming game\", \"date\": \"10/10/2027\"}}");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void anEventAddedToTheFavoritesIsListedThere() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        SAddToFavoritesButtonView favorite = openTheEvent(host, "demo@example.org", "demo-pass-1");
        assertEquals("Add to favorites", title(favorite));
        host.clickText("Add to favorites");
        host.waitFor(() -> "Remove from favorites".equals(title(favorite)), "the favorite");
        // The toast is read right after the title changes.
        assertEquals("Item was added on Favorites successfully", ShadowToast.getTextOfLatestToast());

        host.openTab("Favorites");
        host.waitFor(() -> shown(host, "favorite_cell_name"), "the favorites list");
        assertEquals("Homecoming game", ((SLabelView) host.view("favorite_cell_name")).getText().toString());
    }

    @Test
    public void aFavoriteIsTheUsersOwnAndCanBeRemoved() throws Exception {
        // A second account is created on the server so that two users can mark the same event.
        server.command("cmd", "signupUser", "email", "other@example.org", "password", "other-pass-1", "userName", "Other Fan");
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        SAddToFavoritesButtonView demoFavorite = openTheEvent(host, "demo@example.org", "demo-pass-1");
        host.clickText("Add to favorites");
        host.waitFor(() -> "Remove from favorites".equals(title(demoFavorite)), "the favorite");
        host.openTab("Members");
        host.click("logout");

        signIn(host, "other@example.org", "other-pass-1");
        host.openTab("Favorites");
        // The other user's list starts empty even though the first user already has the event as a
        // favorite.
        host.waitFor(() -> emptyList(host), "the other user's empty favorites list");
        SAddToFavoritesButtonView otherFavorite = openTheEvent(host);
        assertEquals("Add to favorites", title(otherFavorite));
        host.clickText("Add to favorites");
        host.waitFor(() -> "Remove from favorites".equals(title(otherFavorite)), "the other user's favorite");
        host.openTab("Favorites");
        // The list must show one cell, the other user's own, not two.
        host.waitFor(() -> favoritesShown(host) == 1, "the other user's one favorite");
        host.openTab("Members");
        host.click("logout");

        signIn(host, "demo@example.org", "demo-pass-1");
        host.openTab("Favorites");
        // Back as the first user, the list still shows a single favorite: that user's own.
        host.waitFor(() -> favoritesShown(host) == 1, "the first user's own favorite");
        SAddToFavoritesButtonView again = openTheEvent(host);
        assertEquals("Remove from favorites", title(again));
        host.clickText("Remove from favorites");
        // Removal is confirmed by the button returning to its add title before the list is
        // checked.
        host.waitFor(() -> "Add to favorites".equals(title(again)), "the removal");
        host.openTab("Favorites");
        host.waitFor(() -> emptyList(host), "the empty favorites list");
    }

    private static SAddToFavoritesButtonView openTheEvent(AppHost host, String email, String password) {
        signIn(host, email, password);
        return openTheEvent(host);
    }

    private static void signIn(AppHost host, String email, String password) {
        host.login(email, password);
        // The Favorites tab appearing is taken as the sign that login has finished.
        host.waitFor(() -> host.tabTitles().contains("Favorites"), "login");
    }

    private static SAddToFavoritesButtonView openTheEvent(AppHost host) {
        host.openTab("Events");
        host.waitFor(() -> shown(host, "cell_title"), "the events");
        ((View) host.view("cell_title").getParent().getParent()).performClick();
        // The list cell is clicked through the title view's grandparent, and the event's detail
        // view holding the favorite button is then awaited.
        host.waitFor(() -> shown(host, "favorite_event"), "the event");
        SAddToFavoritesButtonView favorite = host.view("favorite_event");
        // The button is returned only once its title is loaded and its first child is visible, so
        // callers read the settled state and not a blank one.
        host.waitFor(() -> !title(favorite).isEmpty() && favorite.getChildAt(0).getVisibility() == View.VISIBLE, "the button's state");
        return favorite;
    }

    private static boolean emptyList(AppHost host) {
        // clickText fails with an AssertionError while the empty-list text is absent; catching it
        // turns the click into a check that waitFor can repeat.
        try {
            host.clickText("No favorites yet");
            return true;
        } catch (AssertionError notYet) {
            return false;
        }
    }

    private static long favoritesShown(AppHost host) {
        // Favorite cells are counted by the control id of their label.
        return host.findAll(SLabelView.class).stream().filter(label -> "favorite_cell_name".equals(label.getControlId())).count();
    }

    private static String title(SAddToFavoritesButtonView button) {
        // The title is the text of the button's first child.
        return ((TextView) button.getChildAt(0)).getText().toString();
    }

    private static boolean shown(AppHost host, String controlId) {
        return host.view(controlId) != null;
    }
}
