/*
 * Stand-in for the PayPal mobile payments library (com.paypal.android.MEP), which no registry
 * serves. A payment's invoice: its items, tax and shipping.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PayPalInvoiceData implements Serializable {

    private final List<PayPalInvoiceItem> items = new ArrayList<>();
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal shipping = BigDecimal.ZERO;

    public void add(PayPalInvoiceItem item) {
        items.add(item);
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }
}
