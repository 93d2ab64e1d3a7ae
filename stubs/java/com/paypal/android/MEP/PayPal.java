/*
 * Stand-in for the PayPal mobile payments library (com.paypal.android.MEP), which no registry
 * serves. A payment service is not rebuilt: checkout opens PayPalActivity, which answers not paid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Holds only the shipping flag: initWithAppID ignores its arguments and replaces the one shared
 * instance, and setLanguage and setDynamicAmountCalculationEnabled drop theirs.
 */
public class PayPal {

    public static final int ENV_LIVE = 0;
    public static final int ENV_SANDBOX = 1;

    private static PayPal instance;

    private boolean shippingEnabled;

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        instance = new PayPal();
        return instance;
    }

    public static PayPal getInstance() {
        return instance;
    }

    public void setLanguage(String language) {
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context);
    }

    public Intent checkout(PayPalPayment payment, Context context, PaymentAdjuster adjuster,
                           PayPalResultDelegate delegate) {
        return new Intent(context, PayPalActivity.class)
                .putExtra(PayPalActivity.EXTRA_PAYMENT, payment)
                .putExtra(PayPalActivity.EXTRA_ADJUSTER, adjuster)
                .putExtra(PayPalActivity.EXTRA_DELEGATE, delegate);
    }
}
