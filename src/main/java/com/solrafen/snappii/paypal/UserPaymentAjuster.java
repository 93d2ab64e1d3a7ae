package com.solrafen.snappii.paypal;

import com.paypal.android.MEP.PaymentAdjuster;

import java.math.BigDecimal;

/**
 * Tells PayPal the shipping and tax of a payment from its subtotal, each only when switched on
 * for the payment.
 */
public class UserPaymentAjuster implements PaymentAdjuster {

    private static final long serialVersionUID = 2718281828459045235L;

    private final boolean enableShipping;
    private final boolean enableTax;

    public UserPaymentAjuster(boolean enableShipping, boolean enableTax) {
        this.enableShipping = enableShipping;
        this.enableTax = enableTax;
    }

    @Override
    public BigDecimal[] adjustAmount(BigDecimal subtotal) {
        // Settings are read on every call, so a changed config applies to the next adjustment.
        BigDecimal[] shippingTax = PayPalUtils.calculateShippingTax(PayPalUtils.getSettings(), subtotal);
        // A disabled part is 0.00, the same two-decimal scale as a computed one.
        return new BigDecimal[]{
                enableShipping ? shippingTax[0] : BigDecimal.ZERO.setScale(2),
                enableTax ? shippingTax[1] : BigDecimal.ZERO.setScale(2)};
    }
}
