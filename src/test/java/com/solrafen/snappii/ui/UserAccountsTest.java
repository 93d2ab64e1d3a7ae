/*
 * Drives the app through AppHost as a user would, then checks both the screens and the server's
 * state.json, read through StubServer.state and the user lookup below. Both tests share one server
 * started for the class with its own fresh data folder, so changing the demo account's password
 * and name here touches no other test class. The first test creates and removes its own account
 * and the second changes only the existing demo account, so neither depends on which runs first.
 */
package com.solrafen.snappii.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An account made on the Sign up tab opens the members-only tab; logout, login, a
 * forgotten password, a profile update in the settings and removing the account, each as the
 * user does it, checked in what the app shows and what the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserAccountsTest {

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
    public void signUpLogOutLogInAndRemoveTheAccount() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);

        host.openTab("Sign up");
        host.enterText("signup_name", "New Fan");
        host.enterText("signup_email", "fan@example.org");
        host.enterText("signup_password", "fan-pass-1");
        host.enterText("signup_confirm", "fan-pass-1");
        host.click("signup_submit");
        // Waiting for the success toast orders the steps: only after it can the server be expected
        // to hold the new user under the name typed.
        host.waitFor(() -> "You have successfully registered".equals(ShadowToast.getTextOfLatestToast()), "sign-up");
        assertEquals("New Fan", user("fan@example.org").get("name").getAsString());

        host.openTab("Members");
        assertEquals("Welcome back, New Fan!", ((TextView) host.view("members_welcome")).getText().toString());

        // Logging out makes the user anonymous at once, with no wait; the login that follows is
        // done when the app's user info carries the e-mail again.
        host.click("logout");
        assertTrue(SnappiiApplication.getInstance().getUserInfo().isAnonymous());
        host.openTab("Login");
        host.enterText("login_email", "fan@example.org");
        host.enterText("login_password", "fan-pass-1");
        host.click("login_submit");
        host.waitFor(() -> "fan@example.org".equals(SnappiiApplication.getInstance().getUserInfo().getEmail()), "login");

        host.openTab("Members");
        host.click("remove_account");
        // The Remove button asks first, and only its positive button removes the account; pump
        // lets the removal finish before the app and the server are checked, and user returns null
        // once no record has the e-mail.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to remove your account?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(SnappiiApplication.getInstance().getUserInfo().isAnonymous());
        assertEquals(null, user("fan@example.org"));
    }

    @Test
    public void aForgottenPasswordIsMailedAndTheProfileIsUpdatedInTheSettings() throws Exception {
        AppHost host = AppHost.launch();
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);

        host.openTab("Login");
        host.enterText("login_email", "demo@example.org");
        host.click("forgot_password");
        host.waitFor(() -> "Email with password was send on your email.".equals(ShadowToast.getTextOfLatestToast()),
                "the password mail");
        // Takes the newest mail in the outbox, so earlier mails don't matter; matches needs the
        // whole body to be the sentence ending in one run of non-space characters, captured as the
        // new password.
        JsonElement mails = server.state().get("outbox");
        Matcher mailed = Pattern.compile("Your new password is (\\S+)").matcher(
                mails.getAsJsonArray().get(mails.getAsJsonArray().size() - 1).getAsJsonObject().get("body").getAsString());
        assertTrue(mailed.matches());

        // The e-mail is still in the field from before the password request, so only the mailed
        // password is typed.
        host.enterText("login_password", mailed.group(1));
        host.click("login_submit");
        host.waitFor(() -> "demo@example.org".equals(SnappiiApplication.getInstance().getUserInfo().getEmail()), "login");

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        host.waitForActivity(SettingsActivity.class);
        // The profile dialog needs the current password, which is now the mailed one; after
        // saving, the name is checked on the server and in the app, and the dialog must have
        // closed.
        host.clickPreference("pref_update_profile");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txt_signup_username)).setText("Demo Fan");
        ((TextView) dialog.findViewById(R.id.txt_signup_password)).setText("new-pass-22");
        ((TextView) dialog.findViewById(R.id.txt_signup_verify_password)).setText("new-pass-22");
        ((TextView) dialog.findViewById(R.id.txt_current_password)).setText(mailed.group(1));
        dialog.findViewById(R.id.btn_save).performClick();
        host.waitFor(() -> "Your profile was updated successfully.".equals(ShadowToast.getTextOfLatestToast()), "the update");
        assertEquals("Demo Fan", user("demo@example.org").get("name").getAsString());
        assertEquals("Demo Fan", SnappiiApplication.getInstance().getUserInfo().getName());
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns the first user whose e-mail equals the given one exactly, case included, or null
     * when none does.
     */
    private static JsonObject user(String email) throws Exception {
        for (JsonElement user : server.state().getAsJsonArray("users")) {
            if (email.equals(user.getAsJsonObject().get("email").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }
}
