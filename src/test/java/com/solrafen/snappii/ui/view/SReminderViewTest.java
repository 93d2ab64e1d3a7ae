/*
 * Two tests of the reminder screen reached from the Members tab, checking both the app's alarm
 * records (through AlarmHelper) and the shadowed AlarmManager. The first saves a reminder with a
 * note and finds it stored and scheduled at its start time. It then fires the scheduled
 * PendingIntent and checks that the AlarmActivity shows the name and note, and that stopping it
 * finishes the activity and leaves no active alarm. The second stores an alarm record that started
 * a day ago, launches, and checks it is scheduled with a one-day interval. It then checks that
 * saving a reminder dated in the past is refused with a toast and adds no record.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.ui.activities.AlarmActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/**
 * The members' reminder button opens the reminder screen; the saved reminder is stored
 * and scheduled, and when it goes off AlarmActivity shows it until the user stops it. A one-time
 * reminder in the past is refused; the stored reminders are scheduled again when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SReminderViewTest {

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
    public void aSavedReminderRingsAndStops() throws Exception {
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        host.login("demo@example.org", "demo-pass-1");
        host.waitFor(() -> host.tabTitles().contains("Members"), "login");
        host.openTab("Members");

        host.clickText("Remind me of game day");
        SReminderView screen = host.find(SReminderView.class, "reminder screen");
        ((EditText) screen.getChildAt(1)).setText("Bring the scarf");
        // The note went into the screen's second child, its text field, and Save then stores and
        // schedules the reminder.
        host.clickText("Save");
        assertEquals("The reminder is set.", ShadowToast.getTextOfLatestToast());

        // This helper reads the same records the app's Save wrote, and it is closed at the end of
        // the test.
        AlarmHelper alarms = new AlarmHelper(RuntimeEnvironment.getApplication());
        List<AlarmRecord> stored = alarms.getActiveAlarms();
        assertEquals(1, stored.size());
        assertEquals("Remind me of game day", stored.get(0).getName());
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        // The trigger time equals the stored start time, tying the scheduled entry to the record.
        assertEquals(stored.get(0).getStartTime().getTime(), scheduled.getTriggerAtMs());

        // Sending the scheduled PendingIntent does what the alarm manager would do at the trigger
        // time, and it opens AlarmActivity.
        scheduled.operation.send();
        AlarmActivity ringing = host.waitForActivity(AlarmActivity.class);
        assertEquals("Remind me of game day", ((TextView) ringing.findViewById(R.id.reminder_name)).getText().toString());
        assertEquals("Bring the scarf", ((TextView) ringing.findViewById(R.id.reminder_text)).getText().toString());

        ringing.findViewById(R.id.button_stop).performClick();
        assertTrue(ringing.isFinishing());
        // Stopping removes the reminder from the active alarms, so the store is empty again.
        assertTrue(alarms.getActiveAlarms().isEmpty());
        alarms.close();
    }

    @Test
    public void aReminderInThePastIsRefusedAndStoredOnesAreScheduledAtStart() throws Exception {
        // Written before launch so the start-up scheduling can be observed; its start time is one
        // day before now.
        AlarmRecord stored = new AlarmRecord();
        stored.setName("Season opener");
        stored.setType(AlarmRecord.Type.ALARM);
        stored.setStartTime(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
        AlarmHelper alarms = new AlarmHelper(RuntimeEnvironment.getApplication());
        alarms.addAlarm(stored);
        AppHost host = AppHost.launch();
        host.waitForActivity(TabBottomAppActivity.class);
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Although its start is in the past, launch schedules the stored record to repeat every
        // DAY_IN_MILLIS.
        assertEquals(DateUtils.DAY_IN_MILLIS, shadowOf(alarmManager).getNextScheduledAlarm().getIntervalMs());

        host.login("demo@example.org", "demo-pass-1");
        host.waitFor(() -> host.tabTitles().contains("Members"), "login");
        host.openTab("Members");
        host.clickText("Remind me of game day");
        SReminderView screen = host.find(SReminderView.class, "reminder screen");
        ((Button) screen.getChildAt(2)).performClick();
        // The screen's third child is the date button, and its date picker is set below to a date
        // long past.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, 0, 1);
        // Confirming the picker and pumping applies the date before Save is clicked.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        host.clickText("Save");
        assertEquals("Choose a time in the future.", ShadowToast.getTextOfLatestToast());
        // The refused save adds nothing, so only the record stored before launch remains.
        assertEquals(1, alarms.getActiveAlarms().size());
        alarms.close();
    }
}
