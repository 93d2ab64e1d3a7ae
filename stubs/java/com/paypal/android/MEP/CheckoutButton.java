/*
 * Stand-in for the PayPal mobile payments library (com.paypal.android.MEP), which no registry
 * serves. The checkout button: a plain button with its word on it.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

    public CheckoutButton(Context context) {
        super(context);
        updateButton();
    }

    public void updateButton() {
        setText("Pay with PayPal");
    }
}
