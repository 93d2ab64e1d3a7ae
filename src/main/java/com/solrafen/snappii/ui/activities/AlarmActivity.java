/*
 * Full-screen alarm screen that plays the alarm's ringtone, and its vibration if that is enabled,
 * for up to 30 seconds, waking the device and showing over the lock screen. The AlarmRecord comes
 * in through the launching intent, and the snooze count comes from the "snooze-number" extra.
 * Sound starts in onStart and stops in onStop, and a delayed runnable on the main looper handles
 * the case where nobody reacts. Stop and Snooze both cancel that runnable and the alarm's
 * notification before finishing. The notification id is the alarm id, so all three paths post or
 * clear the same notification.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.xfusion_media.oregon_athletics.R;

import java.sql.SQLException;
import java.util.Calendar;

public class AlarmActivity extends Activity {

    private static final String TAG = AlarmActivity.class.getSimpleName();
    /**
     * Set in onCreate from the "alarm" extra and read by every later step, including the timeout
     * and both buttons.
     */
    AlarmRecord activeAlarm;

    private Ringtone ringtone;
    private Vibrator vibrator;
    private boolean isVibrate = false;
    private NotificationManager notificationManager;

    /**
     * Bound to the main looper so the timeout runs on the UI thread, where it can post a
     * notification and call finish.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final Runnable timeIsUpRunnable = new Runnable() {
        @Override
        public void run() {
            timeIsUp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_activity_layout);

        // Expects the launching intent to carry the serialized AlarmRecord under "alarm".
        activeAlarm = (AlarmRecord) getIntent().getExtras().getSerializable("alarm");

        TextView reminderName = (TextView) findViewById(R.id.reminder_name),
                reminderText = (TextView) findViewById(R.id.reminder_text),
                appName = (TextView) findViewById(R.id.app_name),
                currentDate = (TextView) findViewById(R.id.cur_date),
                currentTime = (TextView) findViewById(R.id.cur_time);

        currentDate.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.DATE));
        currentTime.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.TIME));
        appName.setText(activeAlarm.getAppName());
        reminderName.setText(activeAlarm.getName());
        reminderText.setText(activeAlarm.getDescription());

        isVibrate = activeAlarm.isVibrate();

        Button snoozeButton = (Button) findViewById(R.id.button_snooze),
                stopButton = (Button) findViewById(R.id.button_stop);
        snoozeButton.setOnClickListener(new SnoozeClickListener());
        stopButton.setOnClickListener(new StopClickListener());

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The null checks in the start and stop helpers guard the case where no ringtone could be
        // made for this URI.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(activeAlarm.getRingtoneUri()));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Lets the alarm wake the screen and show over the keyguard; the same flags are cleared
        // when the window detaches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        startAlarm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen silences sound and vibration, but a timeout that is still pending can
        // fire later.
        stopAlarm();
    }

    private void startAlarm() {
        startRingtone();

        if (isVibrate) {
            startVibrate();
        }
        // 30 * 1000 ms is 30 seconds of ringing before timeIsUp decides between a snooze and a
        // missed-reminder notification.
        uiHandler.postDelayed(timeIsUpRunnable, 30 * 1000);
    }

    private void stopAlarm() {
        stopRingtone();

        if (isVibrate) {
            stopVibrate();
        }
    }

    private void startVibrate() {
        if (vibrator != null) {
            long[] pattern = {0L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 300L, 100L, 100L, 100L, 100L, 300L, 300L, 100L, 100L, 300L, 100L, 300L, 100L, 300L, 300L};
            // A repeat index of 0 loops the pattern from its start until cancel is called in
            // stopVibrate.
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void startRingtone() {
        if (ringtone != null) {
            ringtone.play();
        }
    }

    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /**
     * Runs only if neither button was pressed within the timeout, and always finishes the activity
     * at the end.
     */
    private void timeIsUp() {
        boolean needNotification = false;

        switch (activeAlarm.getType()) {
            case ONE_SHOT:
            case REPEATBLE:
                needNotification = true;
                break;
            case ALARM:
                // An unanswered ALARM snoozes itself with the count raised by one: a first ring
                // with no extra passes 1. Once the count has reached 3, it posts a missed-reminder
                // notification instead.
                int snoozeCount = getIntent().getIntExtra("snooze-number", 0);
                if (snoozeCount < 3) {
                    SnappiiAlarmManager.snoozeAlarm(this, activeAlarm, snoozeCount + 1);
                } else {
                    needNotification = true;
                }
                break;
        }

        if (needNotification) {
            String notificationTitle = DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.DATETIME) + " " + activeAlarm.getName();
            Notification notification = NotificationBuilder.build(this, R.drawable.notification_icon, notificationTitle, "Missed reminder",
                    activeAlarm.getDescription(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), System.currentTimeMillis(),
                    null, true);

            // Keyed by the alarm id, so the cancel calls in both click listeners remove exactly
            // this notification.
            notificationManager.notify(activeAlarm.getId().intValue(), notification);
        }

        finish();
    }

    private class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancels the pending timeout so it cannot snooze or notify after the user has
            // dismissed the alarm.
            uiHandler.removeCallbacks(timeIsUpRunnable);
            notificationManager.cancel(activeAlarm.getId().intValue());

            // Only one-shot alarms are deactivated, both in the database and in the scheduler;
            // repeating alarms and ALARM types keep their schedule.
            if (activeAlarm.getType() == AlarmRecord.Type.ONE_SHOT) {
                activeAlarm.setActive(false);
                AlarmHelper alarmHelper = new AlarmHelper(AlarmActivity.this);
                try {
                    alarmHelper.updateAlarm(activeAlarm);
                    SnappiiAlarmManager.updateAlarm(AlarmActivity.this, activeAlarm);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    alarmHelper.close();
                }
            }

            stopAlarm();
            finish();
        }
    }

    private class SnoozeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            uiHandler.removeCallbacks(timeIsUpRunnable);

            //cancel notification
            notificationManager.cancel(activeAlarm.getId().intValue());

            stopAlarm();

            // Passes the current count unchanged, so manual snoozes do not move toward the
            // three-snooze limit that the timeout applies.
            int snoozeCount = getIntent().getIntExtra("snooze-number", 0);
            SnappiiAlarmManager.snoozeAlarm(AlarmActivity.this, activeAlarm, snoozeCount);
            finish();
        }
    }
}
