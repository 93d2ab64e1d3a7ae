package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.Date;

/**
 * Reports what the user does in the app (tabs and buttons used, purchases, the free submissions
 * used up) to the app's activity log. The backend has no command that takes these reports, so
 * they go to the device log, one line per event under the tag "UserActivity".
 */
public class UserActivitySender {

    private static final String TAG = "UserActivity";

    private UserActivitySender() {
    }

    /**
     * One user action, e.g. ("ClickedTabNative", tab id).
     */
    public static void sendActivity(String activityType, String objectId) {
        // Example: ("ClickedTabNative", "12") logs "type=ClickedTabNative id=12".
        send("type=" + activityType + " id=" + objectId);
    }

    public static void sendProductPurchased(String callerControlId, String orderId, Date purchaseTime,
                                            String productId, String price, String itemType) {
        // A null purchase time is logged as an empty "time=" value; otherwise the time is
        // formatted as UTC.
        String time = purchaseTime != null ? DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, purchaseTime) : "";
        send("type=ProductPurchased id=" + callerControlId + " orderId=" + orderId
                + " time=" + time + " product=" + productId
                + " price=" + price + " itemType=" + itemType);
    }

    public static void sendFreeSubmissionsUsed(int maxFreeSubmissions) {
        // The number logged is the limit passed in, not a count kept here.
        send("type=FreeSubmissionsUsed count=" + maxFreeSubmissions);
    }

    private static void send(String event) {
        // Info level, so the lines show in logcat under the tag "UserActivity".
        Log.i(TAG, event);
    }
}
