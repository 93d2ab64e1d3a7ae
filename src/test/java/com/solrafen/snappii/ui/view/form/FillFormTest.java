package com.solrafen.snappii.ui.view.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A visitor fills in both pages of the sample app's Feedback form, input by input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FillFormTest {

    /**
     * One stub server serves every test in the class.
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
    public void aVisitorFillsInBothPagesOfTheFeedbackForm() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        // 800 ms of clock lets the form lay out and work out its formulas; the same wait follows
        // each action below.
        host.advance(800);
        FormView form = host.view("feedback");
        SFormValue values = form.getValue();

        // Text with instructions that turn into the error while the address is not valid.
        host.type(host.view("name"), "Ann");
        SEditTextView email = host.view("email");
        host.type(email, "ann@");
        // The second child of the input holds its instructions, which the error replaces while the
        // address is invalid.
        assertEquals("Please enter a valid e-mail address.", ((TextView) email.getChildAt(1)).getText());
        host.type(email, "ann@example.org");
        assertEquals("We reply to this address.", ((TextView) email.getChildAt(1)).getText());
        assertEquals("Ann", values.getValueByControlId("name").getTextValue());

        // A date: today by default (a formula), then one picked from the calendar.
        TextView date = host.view("visitDate");
        // The default is worked out when the form opens, in month/day/year order.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), date.getText().toString());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 8 is September, shown as "09/14/2024".
        picker.updateDate(2024, 8, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(800);
        assertEquals("09/14/2024", date.getText().toString());

        // A yes/no input; the teams list is enabled by a formula only when it is not a first visit.
        TextView firstVisit = host.view("firstVisit");
        // Each click flips the answer: first to Yes, then back again, which enables the teams
        // list.
        firstVisit.performClick();
        host.advance(800);
        assertEquals("Yes", firstVisit.getText().toString());
        assertFalse(host.view("teams").isEnabled());
        firstVisit.performClick();
        host.advance(800);
        assertTrue(host.view("teams").isEnabled());

        // One choice from a fixed list, then several from the Teams data source (sorted by name).
        host.view("sport").performClick();
        host.advance(100);
        // Row 1 of the fixed list is Basketball.
        pick(host, 1);
        assertEquals("Basketball", values.getValueByControlId("sport").getTextValue());
        host.view("teams").performClick();
        // A progress dialog shows while the Teams data source loads; the choice dialog is ready
        // once it lists all 3 teams.
        host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 3, "the teams");
        host.advance(100);
        // The first row is the first team by name.
        assertEquals("Beavers Basketball", ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog())
                .getListView().getChildAt(0)).getText().toString());
        // Rows 0 and 2 are picked; the value joins them with ", " in list order.
        pick(host, 0, 2);
        assertEquals("Beavers Basketball, Beavers Volleyball", values.getValueByControlId("teams").getTextValue());

        // The second page: a radio group with its default, numbers and the total worked out from them.
        ViewPager pager = (ViewPager) host.view("feedback").findViewById(com.xfusion_media.oregon_athletics.R.id.pager);
        // Page index 1 is the second page; the action bar takes that page's title.
        pager.setCurrentItem(1);
        host.advance(800);
        assertEquals("Your visit", main.getActionBar().getTitle());
        assertTrue(((CompoundButton) host.view("rating_good")).isChecked());
        host.view("rating_great").performClick();
        host.advance(800);
        assertFalse(((CompoundButton) host.view("rating_good")).isChecked());
        assertEquals("great", values.getValueByControlId("rating").getTextValue());

        SEditTextView total = host.view("total");
        // The total is tickets times price: 1 × 12.50 = 12.5 by default, 3 × 12.50 = 37.5, and 0
        // gives "0" with trailing zeros dropped.
        assertEquals("12.5", total.getText().toString());
        host.type(host.view("tickets"), "3");
        assertEquals("37.5", total.getText().toString());
        assertEquals("37.5", values.getValueByControlId("total").getTextValue());
        assertNotNull(host.view("total_hint"));
        host.type(host.view("tickets"), "0");
        assertEquals("0", total.getText().toString());
        // The hint beside the total shows only while the total is not zero.
        assertNull(host.view("total_hint"));

        // A multiline entry keeps one entry per written line.
        host.type(host.view("comments"), "Great seats\n\nLong queue");
        STableInputValue comments = (STableInputValue) values.getValueByControlId("comments");
        assertEquals(2, comments.getRows().size());
        assertEquals("Long queue", comments.getRows().get(1).getValues().get(0).getTextValue());

        // Labels, section breaker and image are on the page.
        assertNotNull(host.withText("How was the game day?"));
        assertNotNull(host.view("rating_break"));
        assertNotNull(host.view("stadium"));
        host.screenshot("feedback-filled");

        // A navigation button on the first page leads to the Events tab.
        pager.setCurrentItem(0);
        host.advance(800);
        host.view("see_events").performClick();
        host.advance(800);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab index 1 is the Events tab.
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("Upcoming events", main.getActionBar().getTitle());
    }

    /** Checks the rows of the open choice dialog and confirms. */
    private static void pick(AppHost host, int... rows) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int row : rows) {
            list.getChildAt(row).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(800);
    }
}
