/*
 * One long scenario drives the Events tab against a stub server. Each step waits for the list to
 * show exact titles in order before the next step starts, so a step that leaves the list stale
 * breaks every later check. Dialogs are reached as the latest shown dialog after a pump, and rows
 * are found by their title text. After the edits, the server's records are read directly. An item
 * added by server command checks refresh, and the share step polls for the started chooser and
 * reads the PDF it carries.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import static com.solrafen.snappii.testing.Views.cell;
import static com.solrafen.snappii.testing.Views.fill;
import static com.solrafen.snappii.testing.Views.find;
import static com.solrafen.snappii.testing.Views.first;
import static com.solrafen.snappii.testing.Views.waitForTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The Events tab, an advanced list over the server's data source 1 (seeded with three
 * events): sorted, searched, sorted again by the user, searched by a field's condition, an item's
 * detail (with its venue, a related record), then an item added, edited and deleted through the
 * list's forms, and an item shared as a PDF report by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SAdvancedListViewTest {

    /**
     * One server serves the whole scenario, so each step sees the data the earlier steps changed.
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
    public void theEventsTabListsSearchesSortsAndChangesTheServersEvents() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        View root = main.getWindow().getDecorView();
        // This is the order before the user picks any sort.
        waitForTitles(host, root, "Football home opener", "Volleyball vs. Washington", "Basketball tip-off");

        // The first EditText under the root is used as the search box.
        first(root, EditText.class).setText("volley");
        find(root, "Search").performClick();
        waitForTitles(host, root, "Volleyball vs. Washington");

        find(root, "Sort").performClick();
        host.pump();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The Price label's parent is its row: child 0 puts the field into the sort, and the
        // Ascending control inside the row sets the direction.
        android.view.ViewGroup priceRow = (android.view.ViewGroup) find(dialog, "Price").getParent();
        priceRow.getChildAt(0).performClick();
        find(priceRow, "Ascending").performClick();
        find(dialog, "Sort").performClick();
        // All three titles are shown again, now in price order, so the earlier text search no
        // longer filters the list.
        waitForTitles(host, root, "Football home opener", "Basketball tip-off", "Volleyball vs. Washington");

        find(root, "Advanced search").performClick();
        host.pump();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The parent of the Price label in this dialog holds the condition line as its second
        // child: a spinner at index 0 and a value field at index 1.
        android.view.ViewGroup priceLine = (android.view.ViewGroup) ((android.view.ViewGroup) find(dialog, "Price").getParent()).getChildAt(1);
        ((android.widget.Spinner) priceLine.getChildAt(0)).setSelection(3); // >
        ((EditText) priceLine.getChildAt(1)).setText("20");
        find(dialog, "Search").performClick();
        // Only one event is priced above 20; the server printout later shows it at 45.
        waitForTitles(host, root, "Football home opener");
        find(root, "Advanced search").performClick();
        host.pump();
        // Clear drops the condition and the list returns to all three, still in the user's price
        // order.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear").performClick();
        waitForTitles(host, root, "Football home opener", "Basketball tip-off", "Volleyball vs. Washington");

        cell(root, "Basketball tip-off").performClick();
        host.waitFor(() -> find(root, "Season opener at Gill Coliseum") != null, "the detail view");
        // The related record is waited for separately, since it shows after the detail text.
        host.waitFor(() -> find(root, "Gill Coliseum") != null, "the venue, the related record of the device's copy");
        assertTrue(find(root, "Basketball").isShown());
        main.onBackPressed();
        // Going back restores the list in the same order.
        waitForTitles(host, root, "Football home opener", "Basketball tip-off", "Volleyball vs. Washington");

        find(root, "Add").performClick();
        host.pump();
        fill(root, "Baseball opener", "Baseball", "12");
        find(root, "Submit").performClick();
        // The new item takes its place among the others by its price of 12.
        waitForTitles(host, root, "Football home opener", "Basketball tip-off", "Baseball opener", "Volleyball vs. Washington");

        find(root, "Edit").performClick();
        host.pump();
        // In edit mode each cell carries its own delete and edit buttons.
        cell(root, "Volleyball vs. Washington").findViewById(R.id.delete_button).performClick();
        cell(root, "Basketball tip-off").findViewById(R.id.edit_button).performClick();
        host.pump();
        // Only the third value is given; the printout below shows the price became 50 while the
        // title stayed.
        fill(root, null, null, "50");
        find(root, "Submit").performClick();
        waitForTitles(host, root, "Basketball tip-off", "Football home opener", "Baseball opener");
        // The printout maps title to price and shows that the delete and the edit reached the
        // server, not only the list.
        assertEquals("{Baseball opener=12, Basketball tip-off=50, Football home opener=45}", server.records(1, "title", "price").toString());

        // An event added elsewhere shows once the list is refreshed.
        StubServer.command("cmd", "addDataSourceItem", "dataSourceId", "1",
                "query", "{\"values\": {\"title\": \"Soccer friendly\", \"price\": \"5\"}}");
        // The item added on the server shows only after Refresh.
        find(root, "Refresh").performClick();
        waitForTitles(host, root, "Basketball tip-off", "Football home opener", "Baseball opener", "Soccer friendly");

        find(root, "Share").performClick();
        host.pump();
        // In share mode each cell has a checkbox; only one item is checked, so the report must not
        // mention Football.
        cell(root, "Baseball opener").findViewById(R.id.checkbox).performClick();
        find(root, "Send").performClick();
        Intent chooser = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so the
        // app can start its activity. If none starts, chooser stays null and the next line throws.
        for (int i = 0; i < 100 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(50);
        }
        // The started intent is a chooser whose EXTRA_INTENT is the e-mail intent itself.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Upcoming events", email.getStringExtra(Intent.EXTRA_SUBJECT));
        File pdf = new File(email.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        // ISO-8859-1 maps each byte to one character, so the binary PDF reads without decode
        // errors and its plain text can be searched.
        String report = new String(Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        // The report is passed as the failure message, so a failure shows what was written.
        assertTrue(report, report.startsWith("%PDF") && report.contains("Baseball opener") && !report.contains("Football"));
    }
}
