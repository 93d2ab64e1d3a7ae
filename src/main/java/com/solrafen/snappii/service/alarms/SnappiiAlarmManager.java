/*
 * Turns stored AlarmRecord entries into system alarms and removes them again. Each alarm becomes a
 * broadcast PendingIntent whose request code is the record id and whose extras carry the record;
 * when it fires, Receiver forwards those extras to StartAlarmService under a wake lock. ONE_SHOT
 * records fire once if their start time is still ahead. ALARM records repeat daily, REPEATBLE
 * records repeat every unit times period, and both start from a first occurrence moved forward
 * from a past start time. Snoozes of repeating alarms are keyed by the negated id.
 */
package com.solrafen.snappii.service.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;
import android.util.Log;

import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SnappiiAlarmManager {
    private static final String TAG = SnappiiAlarmManager.class.getSimpleName();

    /**
     * Reads the active alarms from the database and registers each one; a database error is
     * logged, and the helper is closed either way.
     */
    public static void sheduleAlarms(Context context) {
        AlarmHelper alarmHelper = new AlarmHelper(context);

        try {
            List<AlarmRecord> alarms = alarmHelper.getActiveAlarms();
            for (AlarmRecord record : alarms) {
                activateAlarm(context, record);
            }
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        } finally {
            alarmHelper.close();
        }

    }

    public static void activateAlarm(Context context, AlarmRecord record) {

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingAlarmIntent(context, record);

        switch (record.getType()) {
            case ONE_SHOT:
                // A one-shot alarm whose start time is now or already past is not registered.
                if (record.getStartTime().compareTo(Calendar.getInstance().getTime()) > 0) {

                    manager.set(AlarmManager.RTC_WAKEUP, record.getStartTime().getTime(), pendingIntent);
                }
                break;
            case ALARM:
                 Date firstOccurence = calcFirstOccurence(record);
                manager.setRepeating(AlarmManager.RTC_WAKEUP, firstOccurence.getTime(),
                        getRepeatPeriod(record), pendingIntent);
                break;
            case REPEATBLE:
                firstOccurence = calcFirstOccurence(record);
                manager.setRepeating(AlarmManager.RTC_WAKEUP, firstOccurence.getTime(),
                        getRepeatPeriod(record), pendingIntent);
                break;
            default:
        }
    }

    public static void deactivateAlarm(Context context, AlarmRecord record) {
        PendingIntent pendingIntent = getPendingAlarmIntent(context, record);
        pendingIntent.cancel();
        // A pending snooze of a repeating alarm uses the negated id and is cancelled as well.
        if (record.getType() != AlarmRecord.Type.ONE_SHOT) {
            // The id is negated only long enough to reach the snooze PendingIntent, then restored
            // so the caller's record keeps its id.
            record.setId(-record.getId());
            getPendingAlarmIntent(context, record).cancel();
            record.setId(-record.getId());
        }
    }

    public static void updateAlarm(Context context, AlarmRecord record) {
        // Cancelling first means an inactive record ends with no scheduled alarm, while an active
        // one is registered again with its current fields.
        deactivateAlarm(context, record);
        if (record.isActive()) {
            activateAlarm(context, record);
        }
    }

    public static void snoozeAlarm(Context context, AlarmRecord record, int snoozeNumber) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The negated request code keeps setting the snooze from overwriting the repeating alarm's
        // PendingIntent; the id is restored once the PendingIntent exists.
        if (record.getType() != AlarmRecord.Type.ONE_SHOT) {
            record.setId(-record.getId());
        }

        Intent intent = createAlarmIntent(context, record);
        intent.putExtra("snooze-number", snoozeNumber);

        PendingIntent pendingIntent = createPendingIntent(context, intent, record);

        if (record.getType() != AlarmRecord.Type.ONE_SHOT) {
            record.setId(-record.getId());
        }

        Calendar snoozeCal = Calendar.getInstance();
        // The snooze fires the record's snooze duration, in seconds, after the current time.
        snoozeCal.add(Calendar.SECOND, record.getSnoozeDuraionInSec());

        manager.set(AlarmManager.RTC_WAKEUP, snoozeCal.getTime().getTime(), pendingIntent);
    }

    private static Date calcFirstOccurence(AlarmRecord record) {
        Date firstOccurence;
        if (record.getType() == AlarmRecord.Type.ALARM) {
            firstOccurence = addSecondsWhileInPast(record.getStartTime(), 24*60*60);
        } else if (record.getType() == AlarmRecord.Type.REPEATBLE) {
            firstOccurence = addSecondsWhileInPast(record.getStartTime(), record.getRepeatPeriodInSec());
        } else {
            firstOccurence = record.getStartTime();
        }
        return firstOccurence;
    }

    /**
     * A date that is now or in the past is moved forward by one period more than the whole periods
     * elapsed, and its seconds and milliseconds are zeroed; future dates come back unchanged.
     * Example: start 10:00:00, period 3600 s and now 12:30:00 give a difference of 9000 s and 2
     * whole cycles, so 3 × 3600 s is added and the result is 13:00:00. The period must be
     * positive, since zero would make the integer division throw ArithmeticException.
     */
    private static Date addSecondsWhileInPast(Date date, int additionalSecond) {
        Date now = Calendar.getInstance().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (date.compareTo(now) <= 0) {
            long timeDiff = now.getTime() - date.getTime();
            timeDiff = timeDiff / 1000; //sec
            int numberCycles = (int) (timeDiff / additionalSecond);
                calendar.add(Calendar.SECOND, (numberCycles + 1) * additionalSecond);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTime();
        }
        return date;
    }

    private static PendingIntent getPendingAlarmIntent(Context context, AlarmRecord record) {
        Intent intent = createAlarmIntent(context, record);
        return createPendingIntent(context, intent, record);
    }

    /**
     * All alarms share one action and receiver, so the request code (the record id as an int)
     * keeps their PendingIntents apart; FLAG_UPDATE_CURRENT replaces the extras of an existing
     * match.
     */
    private static PendingIntent createPendingIntent(Context context, Intent intent, AlarmRecord masterRecord) {
        return PendingIntent.getBroadcast(context, masterRecord.getId().intValue(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private static Intent createAlarmIntent(Context context, AlarmRecord masterRecord) {
        // This action must match the one Receiver checks before it starts the service.
        Intent intent = new Intent("com.solrafen.snappii.service.alarms.SnappiiAlarmManager.START_ALARM_ACTION");
        intent.setClass(context, Receiver.class);
        Bundle alarmWrapBundle = new Bundle();
        alarmWrapBundle.putSerializable("alarm", masterRecord);
        intent.putExtra("alarm-wrapper", alarmWrapBundle);
        return intent;
    }

    /**
     * ALARM records always repeat once a day; the others multiply the unit by the repeat period,
     * so HOURLY with period 3 gives 3 × 3,600,000 = 10,800,000 ms. An unmatched unit leaves the
     * interval at 0.
     */
    private static long getRepeatPeriod(AlarmRecord record) {
        long timeUnitMillis = 0;

        if (record.getType() == AlarmRecord.Type.ALARM) {
            timeUnitMillis = DateUtils.DAY_IN_MILLIS;
        } else {
                switch (record.getRepeatUnit()) {
                    case DAILY:
                        timeUnitMillis = DateUtils.DAY_IN_MILLIS;
                        break;
                    case HOURLY:
                        timeUnitMillis = DateUtils.HOUR_IN_MILLIS;
                        break;
                    case MINUTE:
                        timeUnitMillis = DateUtils.MINUTE_IN_MILLIS;
                        break;
                    case WEEKLY:
                        timeUnitMillis = DateUtils.WEEK_IN_MILLIS;
                        break;
                    default:
                }

                timeUnitMillis *= record.getRepeatPeriod();
        }

        return timeUnitMillis;
    }

    /**
     * startWakefulService keeps the device awake until completeWakefulIntent is called for the
     * started intent.
     */
    public static class Receiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Call receiver");
            if (intent.getAction().equals("com.solrafen.snappii.service.alarms.SnappiiAlarmManager.START_ALARM_ACTION")) {
                Log.d(TAG, "Start service");
                Intent serviceIntent = new Intent(context, StartAlarmService.class);
                // All extras are copied, so the service also receives the snooze number when one
                // is present.
                serviceIntent.putExtras(intent.getExtras());
                startWakefulService(context, serviceIntent);
            } else {
                Log.d(TAG, "not start service");
            }
        }
    }

}
