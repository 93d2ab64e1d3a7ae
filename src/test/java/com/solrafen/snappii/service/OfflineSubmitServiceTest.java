/*
 * Runs the Feedback form against a stub server started fresh before each test and closed after it,
 * in two failure paths: the device is offline, or the server is unreachable. Each time, the
 * submission is kept in FormSubmitTaskHelper's store. A connectivity broadcast then sends it, and
 * the test waits until the queue is empty and the server has recorded the data-source item, the
 * submissions and the outbox entry. submitFeedback and waitForDialog pass on the dialog already
 * handled, so each wait finds the next dialog rather than the one just answered.
 */
package com.solrafen.snappii.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SEditTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline and failed submissions: a submission that cannot reach the server stays queued
 * and goes out, once, when the connection comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineSubmitServiceTest {

    /**
     * The field is an instance field because the second test closes the server and puts a new one
     * here, which stopServer then closes.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void aFormSubmittedOfflineIsQueuedAndSentWhenTheConnectionReturns() throws Exception {
        AppHost host = openFeedbackForm();
        // Going offline after the form has loaded but before submitting makes the submit itself
        // meet no connection.
        AppHost.setOnline(false);
        AlertDialog format = submitFeedback(host, "Bo Stone", "bo@example.com");

        // Passing the format dialog makes the wait skip it while it is still the latest, until the
        // offline notice appears.
        AlertDialog offline = waitForDialog(host, format);
        assertEquals("No Internet Connection. Data will be sent automatically next time you run the app.",
                String.valueOf(shadowOf(offline).getMessage()));
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // One unfinished task, one item the synchronizer counts, and nothing on the server yet.
        assertEquals(1, queued());
        assertEquals(1, new DatasourceSynchronizer(context(), SnappiiApplication.getConfig()).getCount());
        assertEquals(0, server.state().getAsJsonArray("submissions").size());

        AppHost.setOnline(true);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polling for an empty queue together with one outbox entry shows the form went out
        // exactly once.
        host.waitFor(() -> queued() == 0 && server.state().getAsJsonArray("outbox").size() == 1, "the queued form to go out");
        host.waitFor(() -> server.state().getAsJsonObject("items").has("2")
                && server.state().getAsJsonObject("items").getAsJsonArray("2").size() > 0, "the pending data-source item");
        JsonObject state = server.state();
        assertEquals(2, state.getAsJsonArray("submissions").size()); // the server request and the e-mail
        assertEquals("Bo Stone", state.getAsJsonObject("items").getAsJsonArray("2").get(0)
                .getAsJsonObject().get("name").getAsString());
        assertEquals("A form saved offline has been sent", ShadowToast.getTextOfLatestToast());
        host.waitForNotification("Data was successfully synced");
    }

    @Test
    public void aServerThatCannotBeReachedShowsAnErrorAndTheFailedActionsAreRetriedOnce() throws Exception {
        AppHost host = openFeedbackForm();
        // The device stays online here; only the server is gone, so the submit fails with an error
        // rather than the offline notice.
        server.close();
        AlertDialog format = submitFeedback(host, "Cy Park", "cy@example.com");

        AlertDialog error = waitForDialog(host, format);
        assertEquals("Submission failed", String.valueOf(shadowOf(error).getTitle()));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, queued());
        // The form keeps the typed values after the failure.
        assertEquals("Cy Park", ((SEditTextView) host.view("name")).getText().toString());

        // A new server must be running before the broadcast, so the retry has somewhere to go.
        server = StubServer.start();
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(() -> queued() == 0, "the queued form to go out");
        host.waitFor(() -> server.state().getAsJsonObject("items").has("2")
                && server.state().getAsJsonObject("items").getAsJsonArray("2").size() > 0, "the pending data-source item");
        JsonObject state = server.state();
        assertEquals(2, state.getAsJsonArray("submissions").size());
        // One outbox entry and one item: the queued actions were retried once, not repeated.
        assertEquals(1, state.getAsJsonArray("outbox").size());
        assertEquals(1, state.getAsJsonObject("items").getAsJsonArray("2").size());
        host.waitForNotification("Data was successfully synced");
    }

    private static AppHost openFeedbackForm() {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        // The submit view appears only once the Feedback form has been built.
        host.waitFor(() -> host.view("submit") != null, "the feedback form");
        return host;
    }

    /** Fills in and sends the Feedback form, taking the offered report format; gives that dialog. */
    private static AlertDialog submitFeedback(AppHost host, String name, String email) {
        ((SEditTextView) host.view("name")).setText(name);
        ((SEditTextView) host.view("email")).setText(email);
        host.view("submit").performClick();
        AlertDialog format = waitForDialog(host, null);
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return format;
    }

    /**
     * With previous null, any showing dialog satisfies the wait.
     */
    private static AlertDialog waitForDialog(AppHost host, AlertDialog previous) {
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts unfinished queued tasks. Checked exceptions become AssertionError, so the waitFor
     * lambdas can call this, and the helper is closed in every case.
     */
    private static int queued() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context());
        try {
            return helper.getUnfinished().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            helper.close();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
