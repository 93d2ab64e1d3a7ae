/*
 * Calls SnappiiAlarmManager's static activate, snooze and update methods with AlarmRecords built
 * by record(), then inspects what Robolectric's shadow AlarmManager has scheduled. Times come from
 * System.currentTimeMillis() at the start of each test. Each test starts from a fresh application
 * and shadow, so alarms scheduled in one test do not leak into another.
 */
package com.solrafen.snappii.service.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import com.solrafen.snappii.database.orm.AlarmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * When SnappiiAlarmManager makes a reminder ring: a past one-shot never, a daily alarm at its next
 * occurrence, a repeating one every period, a snooze after its snooze time beside the repeating
 * alarm; a deactivated reminder is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class SnappiiAlarmManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each alarm set on the real AlarmManager, with its trigger time, interval
     * and PendingIntent.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void oneShotsInThePastAreNotScheduled() {
        long now = System.currentTimeMillis();
        // A one-shot a minute in the past schedules nothing.
        SnappiiAlarmManager.activateAlarm(app, record(1, AlarmRecord.Type.ONE_SHOT, now - DateUtils.MINUTE_IN_MILLIS));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        SnappiiAlarmManager.activateAlarm(app, record(2, AlarmRecord.Type.ONE_SHOT, now + DateUtils.HOUR_IN_MILLIS));
        // A future one-shot fires exactly at its start time.
        assertEquals(now + DateUtils.HOUR_IN_MILLIS, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void repeatingRemindersStartAtTheirNextOccurrence() {
        long now = System.currentTimeMillis();
        // start is two days and an hour ago, cut to a whole minute. start + 1 day and start + 2
        // days (= now − 1 h) are past, so start + 3 days (now + 23 h) is the first future
        // occurrence.
        long start = (now - 2 * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS) / 60000 * 60000;
        SnappiiAlarmManager.activateAlarm(app, record(1, AlarmRecord.Type.ALARM, start));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        assertEquals(start + 3 * DateUtils.DAY_IN_MILLIS, daily.getTriggerAtMs());
        assertEquals(DateUtils.DAY_IN_MILLIS, daily.getIntervalMs());

        // The enum constant is spelled REPEATBLE in the source; with WEEKLY and period 2, start +
        // 2 weeks is the first time after now.
        AlarmRecord fortnightly = record(2, AlarmRecord.Type.REPEATBLE, start);
        fortnightly.setRepeatUnit(AlarmRecord.RepeatUnit.WEEKLY);
        fortnightly.setRepeatPeriod(2);
        SnappiiAlarmManager.activateAlarm(app, fortnightly);
        ShadowAlarmManager.ScheduledAlarm weekly = alarms.getNextScheduledAlarm();
        assertEquals(start + 2 * DateUtils.WEEK_IN_MILLIS, weekly.getTriggerAtMs());
        assertEquals(2 * DateUtils.WEEK_IN_MILLIS, weekly.getIntervalMs());
    }

    @Test
    public void aSnoozeRingsLaterBesideTheAlarmAndAStoppedReminderIsCancelled() {
        long now = System.currentTimeMillis();
        AlarmRecord daily = record(5, AlarmRecord.Type.ALARM, now + DateUtils.HOUR_IN_MILLIS);
        SnappiiAlarmManager.activateAlarm(app, daily);
        // The snooze time is in seconds: 600 s is 10 minutes.
        daily.setSnoozeDuraionInSec(600);
        SnappiiAlarmManager.snoozeAlarm(app, daily, 1);

        // Two alarms: the snooze is scheduled next to the daily alarm, not in its place.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(Integer.valueOf(5), daily.getId());
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
        // The 5-second tolerance is there because snoozeAlarm reads the clock itself, a little
        // after now.
        assertTrue(Math.abs(snooze.getTriggerAtMs() - (now + 600000)) < 5000);
        // The next scheduled alarm is the snooze at +10 min, ahead of the daily alarm at +1 h.
        assertEquals(1, shadowOf(snooze.operation).getSavedIntent().getIntExtra("snooze-number", 0));

        daily.setActive(false);
        SnappiiAlarmManager.updateAlarm(app, daily);
        // After deactivation, updateAlarm leaves the earliest scheduled alarm's PendingIntent
        // cancelled.
        assertTrue(shadowOf(alarms.getNextScheduledAlarm().operation).isCanceled());
    }

    /**
     * Only id, name, type and start are set; every other field keeps AlarmRecord's defaults.
     */
    private static AlarmRecord record(int id, AlarmRecord.Type type, long start) {
        AlarmRecord record = new AlarmRecord();
        record.setId(id);
        record.setName("Game day");
        record.setType(type);
        record.setStartTime(new Date(start));
        return record;
    }
}
