/*
 * Reports whether push notifications are supported, and registers with a sender id or unregisters.
 */
package com.solrafen.snappii.application;

import android.content.Context;

public interface NotificationSupport {
    boolean isSupportPushNotifications();
    void register(Context context, String senderId);
    void unregister(Context context);
}
