package com.solrafen.snappii.paypal;

import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Builds PayPal payments from invoice items and works out their shipping and tax from the app's
 * PaypalSettings.
 */
public class PayPalUtils {

    private static final String TAG = PayPalUtils.class.getSimpleName();

    /** PayPal's payment type for goods. */
    private static final int PAYMENT_TYPE_GOODS = 0;

    private PayPalUtils() {
    }

    /**
     * A payment of the items to the configured recipient: the subtotal is the sum of the items'
     * total prices, and the invoice carries shipping and tax when they are asked for. Null
     * entries of the items are skipped.
     */
    public static PayPalPayment getPayment(PayPal payPal, boolean shipping, boolean tax, PayPalInvoiceItem... items) {
        PaypalSettings settings = getSettings();

        PayPalInvoiceData invoice = new PayPalInvoiceData();
        BigDecimal subtotal = BigDecimal.ZERO;
        // Items go on the invoice in the given order; an item without a total price is added but
        // adds nothing to the subtotal.
        for (PayPalInvoiceItem item : items) {
            if (item == null) {
                continue;
            }
            invoice.add(item);
            if (item.getTotalPrice() != null) {
                subtotal = subtotal.add(item.getTotalPrice());
            }
        }
        // Rounded to cents before shipping and tax are worked out, so tax comes from the rounded
        // amount: 10.005 becomes 10.01, and 8% of that gives 0.80.
        subtotal = subtotal.setScale(2, RoundingMode.HALF_UP);

        // Worked out even when neither is asked for; with no settings both are 0.00.
        BigDecimal[] shippingTax = calculateShippingTax(settings, subtotal);
        if (shipping) {
            invoice.setShipping(shippingTax[0]);
        }
        if (tax) {
            invoice.setTax(shippingTax[1]);
        }

        PayPalPayment payment = new PayPalPayment();
        payment.setSubtotal(subtotal);
        payment.setPaymentType(PAYMENT_TYPE_GOODS);
        payment.setInvoiceData(invoice);
        // Without settings no recipient or merchant is set and the currency falls back to USD, as
        // PaypalSettings does for a missing currency.
        if (settings != null) {
            payment.setCurrencyType(settings.getCurrency());
            payment.setRecipient(settings.getRecipient());
            payment.setMerchantName(settings.getMerchantName());
        } else {
            payment.setCurrencyType("USD");
        }
        return payment;
    }

    /**
     * Shipping and tax for a subtotal given as text, e.g. "19.5" gives {5.0, 1.56} with a
     * shipping amount of 5 and 8% tax; null when the subtotal is no number or PayPal is not
     * configured.
     */
    public static double[] getShippingTaxArray(String total) {
        PaypalSettings settings = getSettings();
        if (settings == null || StringUtils.isBlank(total)) {
            return null;
        }
        try {
            // Trimmed because BigDecimal rejects surrounding spaces.
            BigDecimal[] shippingTax = calculateShippingTax(settings, new BigDecimal(total.trim()));
            // Converted to double only at the end; the amounts themselves are computed as
            // BigDecimal.
            return new double[]{shippingTax[0].doubleValue(), shippingTax[1].doubleValue()};
        } catch (NumberFormatException e) {
            Log.e(TAG, "Not a subtotal: " + total, e);
            return null;
        }
    }

    /**
     * {shipping, tax} for the subtotal, each rounded to cents; zero for what is not configured.
     */
    static BigDecimal[] calculateShippingTax(PaypalSettings settings, BigDecimal subtotal) {
        BigDecimal shipping = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        if (settings != null) {
            shipping = parseAmount(settings.getShippingAmount());
            // Dividing by 100 always terminates, so this never throws for lack of a rounding mode:
            // 19.50 times 8.25 is 160.8750, divided by 100 is 1.608750, rounded to 1.61.
            tax = subtotal.multiply(parseAmount(settings.getTaxPercent())).divide(BigDecimal.valueOf(100));
        }
        // HALF_UP rounds a half cent up: 0.125 becomes 0.13.
        return new BigDecimal[]{shipping.setScale(2, RoundingMode.HALF_UP), tax.setScale(2, RoundingMode.HALF_UP)};
    }

    /**
     * A blank or unreadable amount counts as zero, so a bad setting adds nothing instead of
     * failing the payment.
     */
    private static BigDecimal parseAmount(String amount) {
        if (StringUtils.isBlank(amount)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(amount.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Not an amount: " + amount, e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Null when SnappiiApplication gives no config; callers treat null as nothing configured.
     */
    static PaypalSettings getSettings() {
        Config config = SnappiiApplication.getConfig();
        return config != null ? config.getPaypalSettings() : null;
    }
}
