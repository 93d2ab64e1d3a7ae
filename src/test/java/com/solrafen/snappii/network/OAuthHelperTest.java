/*
 * Exercises OAuth sign-in for a web-service data source, with the stub server playing both the
 * data source and the sign-in service. submitTickets logs in, fills in and submits the Tickets
 * form, and returns the WebView of the sign-in dialog. decide fetches that page over HTTP, follows
 * its allow or deny link without following redirects, and returns the Location the service sends
 * back. Each test then passes that location to the WebView client's onPageFinished, which is how
 * the app learns the outcome; the checks follow from that.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OAuth: the Tickets form submits to a web-service data source that signs in with OAuth.
 * The first submit finds no token and shows the service's sign-in page; once the user allows it
 * there, the next submit reaches the data source.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OAuthHelperTest {

    /**
     * decide's link and the returned Location are paths on this base address, which is why both
     * are prefixed with it.
     */
    private static final String SERVER = "http://127.0.0.1:" + StubServer.PORT;

    private static StubServer server;

    /** A fresh server for each test: the device keeps its id, the server its tokens. */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void aSubmitToAnOAuthDataSourceAsksForSignInFirst() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        WebView page = submitTickets(host);
        Dialog signIn = ShadowDialog.getLatestDialog();
        // The first submit finds no token, so the app shows this toast and the sign-in page
        // instead of sending.
        assertEquals("Authentication Needed", ShadowToast.getTextOfLatestToast());
        // No item under data source 5 means nothing was added before sign-in.
        assertNull(server.state().getAsJsonObject("items").get("5"));

        // Robolectric's WebView does not navigate, so the test calls the client's onPageFinished
        // itself with the address the service redirected to.
        shadowOf(page).getWebViewClient().onPageFinished(page, SERVER + decide(page, "allow"));
        assertFalse(signIn.isShowing());
        // The form still holds the values typed earlier; this submit finds a token and reaches the
        // data source.
        host.click("ticket_submit");
        host.waitFor(() -> "Your ticket request was sent.".equals(ShadowToast.getTextOfLatestToast()), "the ticket request");
        JsonObject request = server.state().getAsJsonObject("items").getAsJsonArray("5").get(0).getAsJsonObject();
        assertEquals("2", request.get("seats").getAsString());
        assertEquals("North stand", request.get("section").getAsString());
    }

    @Test
    public void aDeniedSignInSendsNothing() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        WebView page = submitTickets(host);
        Dialog signIn = ShadowDialog.getLatestDialog();
        shadowOf(page).getWebViewClient().onPageFinished(page, SERVER + decide(page, "deny"));

        assertFalse(signIn.isShowing());
        // After a denied sign-in, the dialog closes with this toast, and no item is stored.
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
        assertNull(server.state().getAsJsonObject("items").get("5"));
        // Sends addDataSourceItem directly to the server under another device id and checks the
        // code element in the response.
        assertTrue(server.command("cmd", "addDataSourceItem", "dataSourceId", "5", "deviceId", "other-device",
                "query", "{\"values\": {\"seats\": \"9\"}}").contains("<code>11</code>"));
    }

    /** Logs in, fills in the Tickets form and submits it; the sign-in page it shows. */
    private static WebView submitTickets(AppHost host) {
        host.login("demo@example.org", "demo-pass-1");
        // The Tickets tab only appears once login has succeeded.
        host.waitFor(() -> host.tabTitles().contains("Tickets"), "login");
        host.openTab("Tickets");
        host.enterText("ticket_seats", "2");
        host.enterText("ticket_section", "North stand");
        host.click("ticket_submit");
        // The wait needs a dialog that holds the OAuth web view, not just any latest dialog.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view) != null, "the sign-in page");
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view);
        // decide reads the last loaded URL, so the page must have been given one first.
        host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, "the page to load");
        return page;
    }

    /** The user's browser follows the page's allow or deny link; where the service sends it back. */
    private static String decide(WebView page, String choice) throws Exception {
        // The pattern expects the id attribute directly before href, both in double quotes, and
        // captures the link's path.
        Matcher link = Pattern.compile("id=\"" + choice + "\" href=\"([^\"]+)\"").matcher(get(shadowOf(page).getLastLoadedUrl()));
        assertTrue(link.find());
        HttpURLConnection decision = (HttpURLConnection) new URL(SERVER + link.group(1)).openConnection();
        // With redirects off, the 302 and its Location header can be read instead of the target
        // page.
        decision.setInstanceFollowRedirects(false);
        assertEquals(302, decision.getResponseCode());
        return decision.getHeaderField("Location");
    }

    /**
     * Reads the whole response body as UTF-8 and closes the stream.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
