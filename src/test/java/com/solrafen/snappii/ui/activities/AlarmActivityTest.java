/*
 * Each ring builds an alarm record, opens AlarmActivity for it with a snooze count and lets 31
 * seconds of main-looper time pass, just over the 30 seconds the reminder waits. The test then
 * reads what the shadow alarm manager has scheduled and what the notification manager has shown,
 * across three rings in order.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrafen.snappii.database.orm.AlarmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Date;

/**
 * A reminder nobody answers for 30 seconds: a daily alarm snoozes itself up to three times, then
 * (like a one-time reminder at once) leaves a "Missed reminder" notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUnansweredAlarmSnoozesThreeTimesThenIsMissed() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With two snoozes used, the alarm schedules a third, whose intent carries snooze-number
        // 3, and finishes without notifying.
        AlarmActivity second = ring(AlarmRecord.Type.ALARM, 2);
        assertTrue(second.isFinishing());
        assertEquals(3, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("snooze-number", 0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // At three snoozes nothing is left scheduled, not even the snooze set by the previous
        // ring, and the first notification is the missed reminder.
        ring(AlarmRecord.Type.ALARM, 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("Missed reminder", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());

        ring(AlarmRecord.Type.ONE_SHOT, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The one-time reminder adds a second notification instead of snoozing.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    private AlarmActivity ring(AlarmRecord.Type type, int snoozes) {
        AlarmRecord record = new AlarmRecord();
        // Gives each ring its own id as long as snoozes stays under 9: the two ALARM rings, with 2
        // and 3 snoozes, get ids ending in 3 and 4.
        record.setId(type.ordinal() * 10 + snoozes + 1);
        record.setName("Game day");
        record.setType(type);
        record.setStartTime(new Date());
        record.setRingtoneUri("content://settings/system/alarm_alert");
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("alarm", record).putExtra("snooze-number", snoozes);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        return activity;
    }
}
