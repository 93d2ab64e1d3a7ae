/*
 * Three scenarios run on the feedback form of a freshly launched app against a stub server: clear
 * against reset, what a sent form offers afterwards, and the prompt shown when leaving a form that
 * holds typed values. Helpers open the app, read a control's text by control id, and drive the
 * leave prompt. Each UI action is followed by host.advance(800) before anything is checked.
 */
package com.solrafen.snappii.ui.view.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.values.SFormValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The rules a filled-in form rests on: clear against reset, what a sent form offers again (input
 * history, auto fill from the stored record), and leaving a form that holds unsaved values.
 */
@RunWith(RobolectricTestRunner.class)
public class FormViewTest {

    /**
     * Shared by all three tests, so the record that one test sends stays on the server for any
     * test that runs after it.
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

    /**
     * Launches the app, waits for the main activity and advances, so the form's controls exist
     * before host.view looks them up.
     */
    private static AppHost open() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.advance(800);
        return host;
    }

    /**
     * Reads a plain TextView, such as the date field.
     */
    private static String text(AppHost host, String controlId) {
        return ((TextView) host.view(controlId)).getText().toString();
    }

    /**
     * Reads an SEditTextView through its own getText.
     */
    private static String input(AppHost host, String controlId) {
        return ((SEditTextView) host.view(controlId)).getText().toString();
    }

    @Test
    public void clearEmptiesEveryInputAndResetBringsBackTheDefaults() {
        AppHost host = open();
        SFormValue values = ((FormView) host.view("feedback")).getValue();
        host.type(host.view("name"), "Ann");
        host.type(host.view("tickets"), "3");
        host.view("rating_poor").performClick();
        host.advance(800);

        host.view("clear").performClick();
        host.advance(800);
        assertEquals("", input(host, "name"));
        assertEquals("", input(host, "tickets"));
        // Price was never typed in, yet it is emptied too: clear empties every input, not only the
        // touched ones.
        assertEquals("", input(host, "price"));
        assertEquals("", text(host, "visitDate"));
        assertFalse(((CompoundButton) host.view("rating_good")).isChecked());
        // The rating's value is empty as well as its buttons unchecked.
        assertTrue(values.getValueByControlId("rating").isEmpty());
        // The total still shows "0" rather than empty, since it is worked out from the emptied
        // inputs.
        assertEquals("0", input(host, "total"));

        host.type(host.view("name"), "Bob");
        host.view("reset").performClick();
        host.advance(800);
        // The typed name is gone after reset, so reset keeps no typed text; name has no default.
        assertEquals("", input(host, "name"));
        assertEquals("1", input(host, "tickets"));
        assertEquals("12.50", input(host, "price"));
        // 1 ticket × 12.50 = 12.5; the total prints without the trailing zero that the price
        // keeps.
        assertEquals("12.5", input(host, "total"));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), text(host, "visitDate"));
        assertTrue(((CompoundButton) host.view("rating_good")).isChecked());
        // Reset restores the default rating in the form's value, not only on the button.
        assertEquals("good", values.getValueByControlId("rating").getTextValue());
    }

    @Test
    public void aSentFormOffersItsValuesAgain() {
        AppHost host = open();
        // A rating cleared before sending is sent empty.
        host.view("rating_poor").performClick();
        // Clear follows a rating choice with no advance in between; the rating is then sent empty.
        host.view("clear").performClick();
        host.advance(800);
        host.type(host.view("name"), "Ann");
        host.type(host.view("email"), "ann@example.org");
        host.type(host.view("phone"), "5415550100");
        host.view("submit").performClick();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the report format choice");
        android.app.AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
        format.getListView().setItemChecked(0, true);
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next dialog shown that is not the format choice is taken as the server's answer and
        // confirmed.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != format
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the server's answer");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(800);
        // Records of data source 2 are keyed by name; the rating field holds an empty string.
        assertEquals("", server.records(2, "name", "rating").get("Ann"));

        // Cleared after sending; the name typed before is offered from the input history.
        assertEquals("", input(host, "name"));
        // The history holds exactly one entry.
        assertEquals("[Ann]", ((SEditTextView) host.view("name")).getHistoryItems().toString());

        // Reset fills the auto-fill input from the record the form stored in its data source.
        host.view("reset").performClick();
        host.advance(800);
        // The phone typed as plain digits comes back formatted. Email is not filled and stays
        // empty.
        assertEquals("(541) 555-0100", input(host, "phone"));
        assertEquals("", input(host, "email"));
    }

    @Test
    public void leavingAFormWithUnsavedValuesAsksWhetherToKeepThem() {
        AppHost host = open();
        // Opens a second form whose values the leave prompt guards.
        host.view("suggest_team").performClick();
        host.advance(800);
        host.type(host.view("team_name"), "Beavers Baseball");

        // Cancel stays on the form.
        AlertDialog ask = leave(host);
        assertEquals("Do you want to save data in form fields?",
                org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
        // The typed value survives the neutral answer.
        answer(host, ask, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Beavers Baseball", input(host, "team_name"));

        // No leaves without keeping the values.
        answer(host, leave(host), DialogInterface.BUTTON_NEGATIVE);
        // Finding the feedback form again shows that leaving went back to it.
        assertEquals("feedback", ((FormView) host.view("feedback")).getControlId());
        host.view("suggest_team").performClick();
        host.advance(800);
        // Reopened empty: the typed name was dropped.
        assertEquals("", input(host, "team_name"));

        // Yes keeps them for the next time the form is opened.
        host.type(host.view("team_name"), "Beavers Golf");
        answer(host, leave(host), DialogInterface.BUTTON_POSITIVE);
        host.view("suggest_team").performClick();
        host.advance(800);
        // The kept value is refilled on reopening.
        assertEquals("Beavers Golf", input(host, "team_name"));
    }

    /**
     * Presses back and returns the latest alert dialog, which is the leave prompt when the form
     * holds values.
     */
    private static AlertDialog leave(AppHost host) {
        host.current().onBackPressed();
        host.advance(800);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the given button and advances so the dialog's effect takes place before the caller
     * checks.
     */
    private static void answer(AppHost host, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        host.advance(800);
    }
}
