/*
 * Places a PayPal checkout button sized to the configured frame and starts a fixed-price checkout
 * when it is tapped. The constructor creates the button only when the amount is not user-editable
 * and a PayPal instance is available; otherwise it logs an error and the layout stays empty. A tap
 * builds a one-item payment from the PayPalButton config, wraps its shipping and tax flags in a
 * UserPaymentAjuster, and starts the checkout activity for a result, with a ResultDelegate that is
 * given the item id. The view carries no form value, so getValue returns null.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.PayPalButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.paypal.PayPalUtils;
import com.solrafen.snappii.paypal.ResultDelegate;
import com.solrafen.snappii.paypal.UserPaymentAjuster;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;

public class SPayPalView  extends RelativeLayout implements View.OnClickListener, SView {

    private static final String TAG = SPayPalView.class.getSimpleName();
    /**
     * Configuration for the item name, id, price and the shipping and tax flags used at checkout.
     */
    private PayPalButton payPalButton;
    private CheckoutButton launchSimplePayment;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Set only in the non-editable branch; onClick is registered only on the button, which exists
     * only when this is non-null.
     */
    private PayPal mPayPal;

    public SPayPalView(Context context, PayPalButton payPalButton) {
        super(context);
        this.payPalButton = payPalButton;
        this.controlId = payPalButton.getControlId();
        this.frame = payPalButton.getFrame();
        if (!payPalButton.isEditAmount()) {
            mPayPal = SnappiiApplication.getInstance().getPayPal(false);
            if (mPayPal == null) {
                Log.e(TAG, "Connection error to PayPal");
            } else {
                launchSimplePayment =
                        PayPal.getInstance().getCheckoutButton(context,
                                1,
                                0);
                int width = (int) frame.getWidth();
                int heightDelta = 22;
                // The button is 22 scaled units shorter than the frame: a frame height of 100 with
                // a scaleY of 2 gives 100 - 44 = 56.
                int height = (int) (frame.getHeight() - heightDelta * SnappiiApplication.getConfig().getScaleY());
                launchSimplePayment.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                launchSimplePayment.setOnClickListener(this);
                // Add the button to your layout
                addView(launchSimplePayment);
            }

        } else {
            Log.e(TAG, "PayPal User can edit amount is unsupported");
        }

    }

    @Override
    public void setSViewListener(SViewListener adapter) {

    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void onClick(View view) {
        try {
            if (launchSimplePayment != null) {
                // Lets the PayPal button update its own state before checkout starts.
                launchSimplePayment.updateButton();
            }
            PayPalPayment payment = getPayment(payPalButton, mPayPal);

            UserPaymentAjuster ajuster = new UserPaymentAjuster(payPalButton.isEnableShipping(), payPalButton.isEnableTax());
            // The context must be an Activity, because it is cast to start the checkout for a
            // result.
            Intent checkoutIntent = mPayPal.checkout(payment, view.getContext(), ajuster,
                    new ResultDelegate(payPalButton.getItemId()));
            ((Activity) view.getContext()).startActivityForResult(checkoutIntent, 1488);

        } catch (Exception exc) {
            // Any failure, including one while building the payment, is only logged, and no
            // checkout starts.
            Log.e(TAG, "On paypal button", exc);
        }
    }

    private PayPalPayment getPayment(PayPalButton paypalButton, PayPal mPayPal) {

        PayPalInvoiceItem inv = new PayPalInvoiceItem();
        inv.setName(paypalButton.getItemName());
        inv.setID(paypalButton.getItemId());
        inv.setTotalPrice(new BigDecimal(paypalButton.getItemPrice()));
        // With quantity 1, the total and unit price are both the configured item price.
        inv.setQuantity(1);
        inv.setUnitPrice(new BigDecimal(paypalButton.getItemPrice()));

        // These flags are set on mPayPal but never cleared in this class.
        if (paypalButton.isEnableShipping() || paypalButton.isEnableTax()) {
            mPayPal.setShippingEnabled(true);
            mPayPal.setDynamicAmountCalculationEnabled(true);
        }

        return PayPalUtils.getPayment(mPayPal, paypalButton.isEnableShipping(), paypalButton.isEnableTax(), inv);
    }

}
