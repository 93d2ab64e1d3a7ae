/*
 * Drives the purchase, tab visibility and ad counting paths of the sample app against a stub
 * server shared by all three tests. The first test clicks Submit until the free submissions run
 * out and counts what the server recorded. The second feeds purchase lists straight into the
 * application and reads tab visibility through TabsVisibilityManager's listener. The third opens
 * tabs in a fixed order and reads the application's ad counter after each one.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fan pass subscription is bought through billing, which answers not purchased, so
 * the subscribers' tab stays closed and the free form submissions end with the subscription
 * dialog; interstitial ads are counted (and show nothing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsAndAdsTest {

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
    public void unpaidSubscriptionKeepsTheFanZoneClosedAndEndsTheFreeSubmissions() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Actions");
        host.click("subscribe");
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased());

        for (int i = 1; i <= 5; i++) {
            host.clickMenu("Submit");
            // The loop index is copied because the lambdas below can only capture an effectively
            // final variable.
            int sent = i;
            // Each pass waits until the server has recorded i posts to the actions path, then
            // until the dialog's message names submission i; pass 3 waits for 3 posts and then for
            // "Submission 3 received".
            host.waitFor(() -> submissionsToActions() == sent, "submission " + i);
            host.waitFor(() -> message().startsWith("Submission " + sent + " received"), "the server's answer");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Once the positive button has closed the answer dialog, message() returns an empty
            // string until the next answer appears, so a pass cannot succeed on the previous
            // message.
            host.pump();
        }
        // The sixth Submit is expected to send nothing; the subscription dialog is looked up by
        // its fragment tag instead.
        host.clickMenu("Submit");
        DialogFragment dialog = (DialogFragment) host.current().getFragmentManager().findFragmentByTag("SubscriptionsDialog");
        assertEquals("Monthly subscription", ((TextView) dialog.getView().findViewById(R.id.monthlySubscription)).getText().toString());
        dialog.getView().findViewById(R.id.monthlySubscription).performClick();
        host.pump();
        // Choosing the monthly plan closes the dialog, and with billing not completing the
        // purchase the server count stays at 5 and Fan zone is neither on the bar nor under More.
        assertNull(host.current().getFragmentManager().findFragmentByTag("SubscriptionsDialog"));
        assertEquals(5, submissionsToActions());
        assertFalse(tabNames(host).contains("Fan zone"));
    }

    @Test
    public void subscriptionContentOpensOnlyForAPurchasedPlan() {
        AppHost.launch().waitForActivity(TabBottomAppActivity.class);
        // A new manager is built over the loaded config's tabs; the activity is awaited first so
        // that the config is there.
        TabsVisibilityManager tabs = new TabsVisibilityManager(SnappiiApplication.getConfig().getTabs());
        assertTrue(tabs.hasFormulaWithIap());
        assertEquals(Collections.singletonMap("Fan zone", false), visibility(tabs));

        SnappiiApplication.getInstance().setPurchasesInfo(new PurchasesInfo(Collections.singletonList(
                new Purchase("subs", "fan_pass_yearly", "order-1", 0))));
        // A purchase of type subs opens the tab.
        assertEquals(Collections.singletonMap("Fan zone", true), visibility(tabs));
        // The next list holds only an in-app item and the tab is expected closed again, so
        // visibility follows the purchases now set rather than any set before.
        SnappiiApplication.getInstance().setPurchasesInfo(new PurchasesInfo(Collections.singletonList(
                new Purchase("inapp", "remove_ads", "order-2", 0))));
        assertEquals(Collections.singletonMap("Fan zone", false), visibility(tabs));
    }

    @Test
    public void everyThirdTabChangeShowsAnInterstitial() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        List<Integer> counts = new ArrayList<>();
        // Events is opened twice, so the fifth step is a change back to a tab already seen, and
        // the count still rises.
        for (String tab : new String[]{"Events", "Stadium", "Event map", "Feedback", "Events"}) {
            host.openTab(tab);
            counts.add(SnappiiApplication.getInstance().getAdBoundsCount());
        }
        // The first tab shown counts too; the third change since then shows an interstitial.
        assertEquals("[1, 2, 0, 1, 2]", counts.toString());
    }

    /**
     * Collects each visibility the manager reports, keyed by control name. setEnabled(true) comes
     * first. The map is returned as soon as recalculateAll returns, so the checks rely on the
     * listener being called within that call.
     */
    private static Map<String, Boolean> visibility(TabsVisibilityManager tabs) {
        Map<String, Boolean> shown = new HashMap<>();
        tabs.setListener((controlId, isVisible) -> shown.put(SnappiiApplication.getConfig().getControlById(controlId).getName(), isVisible));
        tabs.setEnabled(true);
        tabs.recalculateAll();
        return shown;
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null when no dialog is showing, so the startsWith
        // check in the wait simply stays false.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    /**
     * Counts the server's recorded submissions whose path is the actions endpoint; posts to any
     * other path are ignored.
     */
    private int submissionsToActions() {
        int count = 0;
        for (JsonElement submission : server.state().getAsJsonArray("submissions")) {
            if ("/external/actions".equals(submission.getAsJsonObject().get("path").getAsString())) {
                count++;
            }
        }
        return count;
    }

    /** The tabs offered: the tab bar's and those of the More tab's list. */
    private static List<String> tabNames(AppHost host) {
        List<String> names = new ArrayList<>();
        TabWidget tabs = ((TabHost) host.current().findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString());
        }
        // Tabs under More come from the config's more-tab-control children rather than from views,
        // so a tab counts as offered if either place lists it.
        for (Control tab : SnappiiApplication.getConfig().getControlById("more-tab-control").getControls()) {
            names.add(tab.getName());
        }
        return names;
    }
}
