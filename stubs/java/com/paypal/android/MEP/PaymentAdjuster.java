/*
 * Stand-in for the PayPal mobile payments library (com.paypal.android.MEP), which no registry
 * serves. Lets the app work out shipping and tax for a payment's subtotal.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

public interface PaymentAdjuster extends Serializable {

    /** Returns {shipping, tax} for a payment with this subtotal. */
    BigDecimal[] adjustAmount(BigDecimal subtotal);
}
