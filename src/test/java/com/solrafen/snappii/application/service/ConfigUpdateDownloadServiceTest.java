/*
 * Checks the config-update path end to end: the test writes a copy of the bundled control config
 * with appVersion set to "2" and a changed appName into a temporary folder, serves that folder
 * from a stub server and launches the app. It then waits for the update notification, taps it,
 * accepts the question that follows, and checks that the reopened main activity runs on the served
 * config with the pending-update cache emptied. The steps must run in this order, since each one
 * waits for what the step before it produces.
 */
package com.solrafen.snappii.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server has a newer config than the bundled one; the update service fetches it, the
 * user taps "Update available", accepts on the splash, and the app restarts on the new config.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateDownloadServiceTest {

    /**
     * TemporaryFolder gives each run a fresh directory and deletes it afterwards, so the served
     * control.json never overwrites the bundled asset.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aNewerServerConfigIsOfferedAndTheAppRestartsOnIt() throws Exception {
        // The path is relative to the working directory, which must be the module root for the
        // bundled asset to be found.
        JsonObject published = JsonParser.parseString(new String(Files.readAllBytes(
                new File("src/main/assets/config/control.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        published.addProperty("appVersion", "2");
        // The changed name is how the later assertions tell the bundled config from the served
        // one.
        published.addProperty("appName", "Oregon Athletics 2");
        Files.write(folder.newFile("control.json").toPath(), published.toString().getBytes(StandardCharsets.UTF_8));

        // Try-with-resources closes the stub server even when an assertion fails.
        try (StubServer ignored = StubServer.start(folder.getRoot())) {
            AppHost host = AppHost.launch();
            host.waitForActivity(TabBottomAppActivity.class);
            // Before anything is accepted, the app still runs on the bundled name.
            assertEquals("Oregon Athletics", SnappiiApplication.getConfig().getAppName());

            ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment
                    .getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            // The notification comes asynchronously, after the update service has fetched the
            // served config, so the test polls for exactly one.
            host.waitFor(() -> notifications.size() == 1, "the update notification");
            Notification notification = notifications.getAllNotifications().get(0);
            assertEquals("Update available", notification.extras.getString(Notification.EXTRA_TITLE));

            host.tap(notification.contentIntent);
            host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the update question");
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update available", shadowOf(question).getMessage().toString());
            // The positive button accepts the update, and the app restarts on the new config.
            question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
            assertEquals("Oregon Athletics 2", SnappiiApplication.getConfig().getAppName());
            // An empty cache after the restart means the downloaded config is not offered again.
            assertTrue(SnappiiApplication.getInstance().getAppModule().getPendingUpdateConfigCache().isEmpty());
            assertTrue(main.findViewById(android.R.id.tabhost).isShown());
        }
    }
}
