/*
 * Wraps an Android notification that is configured through the nested Builder and posted or
 * removed by id. Builder forwards each setter to a NotificationCompat.Builder, and build() hands
 * that builder and an optional id to the private constructor. The constructor picks the id,
 * fetches the NotificationManager and sets the app's small icon. show() and cancel() post and
 * remove the notification under that id and record the outcome in isShown.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.xfusion_media.oregon_athletics.R;

import java.util.concurrent.atomic.AtomicInteger;

public class SnappiiNotification {

    private static final String TAG = SnappiiNotification.class.getName();
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context context;
    /**
     * Posting again with the same id updates the existing notification instead of adding a second
     * one, so instances built without an explicit id share one slot.
     */
    private int notificationID;
    /**
     * Reflects only this object's own show and cancel calls; a notification the user swipes away
     * still reads as shown.
     */
    private boolean isShown = false;

    private SnappiiNotification(Context context, NotificationCompat.Builder builder, Integer notificationId) {
        this.context = context;
        this.mBuilder = builder;

        init(notificationId);
    }

    private void init(Integer notificationId) {
        if (notificationId == null) {
            AtomicInteger atomicInt = new AtomicInteger(0); // fresh counter per call, so the default id is always 1
            this.notificationID = atomicInt.incrementAndGet();
        } else {
            this.notificationID = notificationId;
        }

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The small icon is always set here, since a notification cannot be posted without one and
        // the Builder offers no setter for it.
        this.mBuilder.setSmallIcon(R.drawable.notification_icon);
    }

    public void show() {
        Log.d(TAG, "Show notification");
        mNotificationManager.notify(this.notificationID, this.mBuilder.build());
        this.isShown = true;
    }

    public void cancel() {
        Log.d(TAG, "Cancel notification");
        mNotificationManager.cancel(notificationID);
        isShown = false;
    }

    public boolean isShown() {
        return this.isShown;
    }

    public static class Builder {
        private Context context;
        private final NotificationCompat.Builder builder;
        /**
         * Stays null unless setNotificationId is called, which makes init fall back to its default
         * id.
         */
        private Integer notificationId;

        public Builder(Context context) {
            this.context = context;
            builder = new NotificationCompat.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);

            return this;
        }

        public Builder ongoing(boolean isOngoing) {
            builder.setOngoing(isOngoing);

            return this;
        }

        public Builder indeterminateProgress() {
            // A max of 0, progress of 0 and indeterminate true show an animated bar with no known
            // percentage.
            builder.setProgress(0, 0, true);

            return this;
        }

        public Builder setTapAction(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder dismissOnTap(boolean dismiss) {
            // When true, the notification is removed as soon as the user taps it.
            builder.setAutoCancel(dismiss);
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder setRingtone(Uri ringtoneUri) {
            this.builder.setSound(ringtoneUri);
            return this;
        }

        public SnappiiNotification build() {
            // The same NotificationCompat.Builder instance is passed on, so the notification is
            // built from every setter applied before this call.
            return new SnappiiNotification(this.context, this.builder, this.notificationId);
        }
    }
}
