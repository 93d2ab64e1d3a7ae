package com.solrafen.snappii.service.alarms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.ui.activities.AlarmActivity;

/**
 * Started by SnappiiAlarmManager's receiver when an alarm goes off: opens the alarm screen for
 * the alarm record it carries (in the "alarm-wrapper" bundle), passing on the snooze count, and
 * then lets the device sleep again.
 */
public class StartAlarmService extends IntentService {

    private static final String TAG = StartAlarmService.class.getSimpleName();

    public StartAlarmService() {
        super(StartAlarmService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Bundle wrapper = intent.getBundleExtra("alarm-wrapper");
            AlarmRecord record = wrapper != null ? (AlarmRecord) wrapper.getSerializable("alarm") : null;
            if (record == null) {
                Log.e(TAG, "Alarm intent without an alarm");
                return;
            }
            Intent alarmIntent = new Intent(this, AlarmActivity.class);
            // An activity started from a service needs NEW_TASK; CLEAR_TOP brings an alarm screen
            // already in the task to the top instead of stacking another.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            alarmIntent.putExtra("alarm", record);
            // No snooze count means 0, the first ring.
            alarmIntent.putExtra("snooze-number", intent.getIntExtra("snooze-number", 0));
            startActivity(alarmIntent);
        } finally {
            // Runs on every path, including a missing alarm or a failed start, so the wake lock
            // the receiver took is always released and the device can sleep again.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
