/*
 * Stand-in for the PayPal mobile payments library (com.paypal.android.MEP), which no registry
 * serves. The checkout screen: no payment service is reached from here, so every checkout answers not paid (cancelled).
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

    static final String EXTRA_PAYMENT = "com.paypal.android.MEP.payment";
    static final String EXTRA_ADJUSTER = "com.paypal.android.MEP.adjuster";
    static final String EXTRA_DELEGATE = "com.paypal.android.MEP.delegate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        if (delegate != null) {
            delegate.onPaymentCanceled("CANCELED");
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
