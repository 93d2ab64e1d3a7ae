package com.solrafen.snappii.ui.popupreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The popup reminders, on the sample's settings (both every third launch): the rating
 * reminder comes first and opens the store page; the sign-up reminder, held back meanwhile, comes
 * on the next launch and opens the sign-up form; once answered, neither comes again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupRemindersTest {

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
    public void theRatingReminderComesFirstThenTheSignUpReminder() {
        // Both reminders are due every third launch, so the first two launches show none.
        assertEquals(null, launch());
        assertEquals(null, launch());
        AlertDialog rate = launch();
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store page opens through a market URI with the app's package id.
        assertEquals("market://details?id=com.xfusion_media.oregon_athletics", store.getDataString());

        // The sign-up reminder, held back on launch three, shows on launch four.
        AlertDialog signUp = launch();
        assertEquals("Sign up", shadowOf(signUp).getTitle().toString());
        signUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the form open before looking for it.
        host.pump();
        assertEquals("signup", host.find(FormView.class, "sign-up form").getControlId());

        // Three more launches, a full cycle, show nothing once both were answered.
        for (int i = 0; i < 3; i++) {
            assertEquals(null, launch());
        }
    }

    private AppHost host;

    /** Opens the app once more; the reminder it shows, if any. */
    private AlertDialog launch() {
        // The dialog from before this launch, so one left from an earlier launch is not counted
        // again.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (host != null) {
            // Closes the previous app so each call is a fresh launch.
            host.close();
        }
        host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be new and still showing to count as this launch's reminder.
        return shown != before && shown.isShowing() ? shown : null;
    }
}
