package com.solrafen.snappii.paypal;

import android.util.Log;

import com.paypal.android.MEP.PayPalResultDelegate;
import com.solrafen.snappii.common.UserActivitySender;

/**
 * Hears how a PayPal checkout of an item ended. The screen that started the checkout learns it
 * from the activity result; this delegate records it in the user activity log.
 */
public class ResultDelegate implements PayPalResultDelegate {

    private static final long serialVersionUID = 3141592653589793238L;
    private static final String TAG = ResultDelegate.class.getSimpleName();

    private final String itemId;

    /**
     * @param itemId the item paid for, "" for a shopping cart
     */
    public ResultDelegate(String itemId) {
        // Recorded as the activity's item, so a cart payment is logged with an empty item.
        this.itemId = itemId;
    }

    @Override
    public void onPaymentSucceeded(String payKey, String paymentStatus) {
        // The pay key goes only to the log; the activity log gets the event name and item id.
        Log.i(TAG, "Payment succeeded: " + paymentStatus + ", key " + payKey);
        // These event names are what the activity log records; renaming one changes what gets
        // recorded.
        UserActivitySender.sendActivity("PayPalPaymentSucceeded", itemId);
    }

    @Override
    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID,
                                String errorMessage) {
        // Correlation id and pay key of a failure are not logged.
        Log.e(TAG, "Payment failed: " + paymentStatus + ", error " + errorID + ": " + errorMessage);
        UserActivitySender.sendActivity("PayPalPaymentFailed", itemId);
    }

    @Override
    public void onPaymentCanceled(String paymentStatus) {
        Log.i(TAG, "Payment canceled: " + paymentStatus);
        UserActivitySender.sendActivity("PayPalPaymentCanceled", itemId);
    }
}
