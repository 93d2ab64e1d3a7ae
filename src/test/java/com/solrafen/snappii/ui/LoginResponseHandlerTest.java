/*
 * Runs both tests against one server started for the class with a fresh data folder, so the mail
 * and user counts checked here also see what the other test did. Each test launches the app, waits
 * for the tabbed main activity and drives the Login or Sign up tab through AppHost by view names.
 * refusal and shownMessage then read the message of the newest alert dialog, which is how every
 * refusal in these tests reaches the user.
 */
package com.solrafen.snappii.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The server's refusals of a login or sign-up and what the user is told: wrong password, unknown
 * e-mail with a suggestion, an account not activated yet (with a new confirmation mail), an e-mail
 * that already has an account. None of them logs anyone in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginResponseHandlerTest {

    /**
     * Shared by both tests: set in startServer before the first test runs and closed after the
     * last one.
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
    public void refusedLoginsSayWhyAndLogNobodyIn() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Login");

        // Each refusal call first dismisses the dialog the previous call left, so the message read
        // is the new answer: a wrong password for a known address, then a misspelt domain that the
        // server answers with the nearest known address.
        assertEquals("Wrong password", refusal(host, "demo@example.org", "not-my-pass"));
        assertEquals("There is no account for this e-mail address. Did you mean demo@example.org?",
                refusal(host, "demo@exampel.org", "demo-pass-1"));
        assertTrue(refusal(host, "pending@example.org", "pending-pass-1").startsWith("To protect your privacy"));

        // The positive button of the not-activated dialog asks for a new confirmation mail; the
        // toast shows the request went through, and the outbox then holds exactly that one mail,
        // addressed to the pending account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> "Confirmation email has been sent successfully. Check your email"
                .equals(ShadowToast.getTextOfLatestToast()), "the confirmation mail");
        assertEquals(1, server.state().getAsJsonArray("outbox").size());
        assertEquals("pending@example.org", server.state().getAsJsonArray("outbox").get(0).getAsJsonObject().get("to").getAsString());
        assertTrue(SnappiiApplication.getInstance().getUserInfo().isAnonymous());
    }

    @Test
    public void aSecondSignUpWithTheSameEmailIsRefused() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.openTab("Sign up");
        host.enterText("signup_name", "Someone Else");
        host.enterText("signup_email", "Demo@Example.org");
        host.enterText("signup_password", "other-pass-1");
        host.enterText("signup_confirm", "other-pass-1");
        host.click("signup_submit");

        assertEquals("An account for Demo@Example.org already exists", shownMessage(host));
        assertEquals(2, server.state().getAsJsonArray("users").size());
        assertTrue(SnappiiApplication.getInstance().getUserInfo().isAnonymous());
    }

    /**
     * Without dismissing a dialog that is still showing, shownMessage would find that old dialog
     * showing and return its message at once.
     */
    private static String refusal(AppHost host, String email, String password) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (before != null && before.isShowing()) {
            before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        host.enterText("login_email", email);
        host.enterText("login_password", password);
        host.click("login_submit");
        return shownMessage(host);
    }

    private static String shownMessage(AppHost host) {
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the answer");
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
