package com.solrafen.snappii.ui.validation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SEditTextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The checks before a submission: a required input left empty or blank, and an e-mail
 * input holding an address, or a comma-separated list, that is not valid, stop the submission
 * with their message; a valid form goes on to the report format question.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormValidatorTest {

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
    public void requiredAndEmailInputsStopTheSubmissionWithTheirMessage() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        // Waits until the feedback form's submit control exists.
        host.waitFor(() -> host.view("submit") != null, "the feedback form");

        assertEquals("Please fill in all required fields", submit(host, "", "ann@example.com"));
        // Whitespace alone counts as empty.
        assertEquals("Please fill in all required fields", submit(host, "   ", "ann@example.com"));
        assertEquals("Please enter a valid email address", submit(host, "Ann", "ann@"));
        // Each address in a comma-separated list is checked; one invalid address stops the
        // submission.
        assertEquals("Please enter a valid email address", submit(host, "Ann", "ann@example.com, bo@"));
        // A valid form reaches the format question, whose title is returned as it has no message.
        assertEquals("Choose format of report", submit(host, "Ann", "ann@example.com, bo@example.org"));
        // Nothing was submitted: the address appears nowhere in the stub server's state.
        assertEquals(-1, server.state().toString().indexOf("ann@example.com"));
    }

    /** Sends the form and gives what the dialog it raises says (its message, else its title). */
    private static String submit(AppHost host, String name, String email) {
        ((SEditTextView) host.view("name")).setText(name);
        ((SEditTextView) host.view("email")).setText(email);
        // The latest dialog before the click, so the new one can be told apart.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        host.view("submit").performClick();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, "a dialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        // Dismissed so the next submission starts without it open.
        dialog.dismiss();
        // Falls back to the title when the dialog has no message.
        return String.valueOf(message != null && message.length() > 0 ? message : shadowOf(dialog).getTitle());
    }
}
