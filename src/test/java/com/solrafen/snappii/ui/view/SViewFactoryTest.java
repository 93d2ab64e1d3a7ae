/*
 * Launches the app, opens the Venues tab and waits for each data-source view on it to show its
 * expected rows. It uses the Views helpers to find views and read row titles under the window's
 * decor view. Class setup adds one football event at price 5 to data source 1 on the StubServer,
 * and the chart's football average counts it. After these checks the test taps an event in the
 * split screen, then ticks and unticks rows in the table selection. Finally it e-mails the picks
 * and checks the report list and the mail the server received.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.testing.Views.all;
import static com.solrafen.snappii.testing.Views.cell;
import static com.solrafen.snappii.testing.Views.find;
import static com.solrafen.snappii.testing.Views.first;
import static com.solrafen.snappii.testing.Views.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGalleryGrid;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGallerySplitScreen;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedHorizontalGallery;
import com.solrafen.snappii.ui.view.advanced.list.view.SFormReportListView;
import com.solrafen.snappii.ui.view.advanced.list.view.STableSelectionView;
import com.solrafen.snappii.ui.view.chart.SChartLegendView;
import com.xfusion_media.oregon_athletics.R;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The other kinds of data-source lists, framed in the sample app's Venues form: a grid gallery of
 * the venues (copied to the device), a horizontal and a split-screen gallery and a filtered
 * table selection of the server's events, a pie chart of the average price of each sport, and the form's report
 * list, which shows the report of the form once the picks are e-mailed.
 */
@RunWith(RobolectricTestRunner.class)
public class SViewFactoryTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        // The added event, at price 5, brings football's average to 25 in the chart check, and at
        // 5 it stays out of the table's over-$12 filter.
        StubServer.command("cmd", "addDataSourceItem", "dataSourceId", "1",
                "query", "{\"values\": {\"title\": \"Football scrimmage\", \"category\": \"Football\", \"price\": \"5\", \"date\": \"2026-08-20\"}}");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void galleriesTableSelectionChartAndReportListShowTheirDataSources() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Venues");
        View root = main.getWindow().getDecorView();
        // The table selection appearing is taken as the sign the tab is built, and the other views
        // are looked up only after it.
        host.waitFor(() -> first(root, STableSelectionView.class) != null, "the Venues tab");

        View grid = first(root, SAdvancedGalleryGrid.class);
        View strip = first(root, SAdvancedHorizontalGallery.class);
        View split = first(root, SAdvancedGallerySplitScreen.class);
        STableSelectionView picker = first(root, STableSelectionView.class);
        // Each wait polls until its data source has loaded into the view; the grid must list
        // exactly these two venues in this order.
        host.waitFor(() -> titles(grid).equals(Arrays.asList("Gill Coliseum", "Reser Stadium")), "the grid of venues");
        // Only the first position is checked, so other events may follow in the strip.
        host.waitFor(() -> titles(strip).indexOf("Football home opener") == 0, "the strip of events, dearest first");
        host.waitFor(() -> find(split, "Kick-off at Reser Stadium") != null, "the split screen's detail of its first event");
        host.waitFor(() -> titles(picker).equals(Arrays.asList("Basketball tip-off", "Football home opener")),
                "the table selection's events, those over $12 (its filter)");
        host.waitFor(() -> texts(first(root, SChartLegendView.class)).equals(Arrays.asList("Basketball", "Football", "Volleyball")),
                "the chart's legend");
        // The chart averages each sport's prices: football (45 + 5) / 2 against basketball's 15.
        List<SliceValue> slices = first(root, PieChartView.class).getPieChartData().getValues();
        // Slices 0 and 1 are taken in the legend's order, basketball then football, so the ratio
        // is 25 / 15 ≈ 1.667. A ratio still holds if both slices are scaled by one factor.
        assertEquals(25f / 15f, slices.get(1).getValue() / slices.get(0).getValue(), 0.001f);

        // cell finds the row holding that text, and tapping it moves the split screen's detail to
        // that event.
        cell(split, "Volleyball vs. Washington").performClick();
        host.waitFor(() -> find(split, "Conference match at Gill Coliseum") != null, "the split screen's detail of the tapped event");

        // Football is ticked once and basketball ticked then unticked, so only football should be
        // among the e-mailed picks.
        cell(picker, "Football home opener").findViewById(R.id.checkbox).performClick();
        cell(picker, "Basketball tip-off").findViewById(R.id.checkbox).performClick();
        cell(picker, "Basketball tip-off").findViewById(R.id.checkbox).performClick();
        // Sending the picks produces the report that the report list then shows.
        find(root, "E-mail my picks").performClick();
        View reports = first(root, SFormReportListView.class);
        host.waitFor(() -> titles(reports).size() == 1, "the form's report in its report list");
        // The name must match venues- followed by digits and .pdf, in any case, and the assert
        // message prints the actual name on failure.
        assertTrue(titles(reports).get(0), titles(reports).get(0).matches("(?i)venues-\\d+\\.pdf"));
        String mail = server.state().getAsJsonArray("outbox").get(0).getAsJsonObject().get("body").getAsString();
        // The first mail in the server's outbox names the ticked event and not the unticked one.
        assertTrue(mail, mail.contains("Football home opener") && !mail.contains("Basketball"));
    }

    /**
     * Collects the text of every TextView under the view, in the order all returns them; it is
     * used to read the chart legend's labels.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View text : all(view, TextView.class)) {
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }
}
