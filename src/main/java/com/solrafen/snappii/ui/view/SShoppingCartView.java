/*
 * Shows the app's shopping cart as a list whose footer holds the subtotal, an optional
 * shipping-and-tax line and a PayPal checkout button. refresh() starts an AsyncTask. On the UI
 * thread it shows a progress dialog and reads the cart items, in the background it gets the PayPal
 * object and sums count × price into total, and back on the UI thread it builds the adapter and
 * footer. The checkout click builds a payment from the items and starts the PayPal activity with a
 * request code tied to this control's id. onActivityResult matches that id, and on success clears
 * the cart and shows a toast. The task, the click handler and the view share the fields items,
 * total, mPayPal and footerView.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ShoppingCart;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ShoppingCartButton;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.paypal.PayPalUtils;
import com.solrafen.snappii.paypal.ResultDelegate;
import com.solrafen.snappii.paypal.UserPaymentAjuster;
import com.solrafen.snappii.ui.adapters.ShoppingItemArrayAdapter;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SShoppingCartView extends ListView implements SView, WaitActivityResult
{
    private static final String TAG = SShoppingCartView.class.getName();
    
    /**
     * Taken from the application's cart in onPreExecute on each refresh, then read by the
     * background sum, the adapter and the checkout click; null until the first refresh.
     */
    List<ShoppingCartItem> items;
    /**
     * Fetched in the background only while it is still null and the cart has items, so one object
     * serves every later refresh; while it stays null no checkout button is added.
     */
    PayPal mPayPal;
    /**
     * Rebuilt on every refresh; the previous footer is removed first so the list never holds two.
     */
    View footerView = null;
    Config config = null;
    String guid = "";
    /**
     * Set only when shipping is enabled on the cart button; otherwise it keeps its last value.
     */
    double shippingAmount = 0;
    double taxAmount = 0;
    /**
     * Reset to zero at the start of each background run before the items are summed.
     */
    BigDecimal total = new BigDecimal(0);
    Address currentAddress = null;
    ShoppingCartButton cartButton;
    
    private SnappiiFrame frame;
    private String controlId;
    
    /**
     * The control found by controlId must be a ShoppingCartButton, or the cast throws; the frame
     * comes from that button's config.
     */
    public SShoppingCartView(Context context, String controlId)
    {
        super(context);
        config = SnappiiApplication.getConfig();
        
        this.cartButton = (ShoppingCartButton) config.getControlById(controlId);
        this.controlId = controlId;
        this.frame = this.cartButton.getFrame();
    }
    
    /**
     * Each call starts a new task; setValue also lands here.
     */
    public void refresh()
    {
        DownloadData downloadTask = new DownloadData(this.getContext());
        downloadTask.execute();
    }
    
    private class DownloadData extends AsyncTask<String, Void, List<ShoppingCartItem>>
    {
        ProgressDialog dialog;
        Context context;
        
        public DownloadData(Context context)
        {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Indeterminate and not cancelable; it is dismissed at the end of onPostExecute
            // whether or not building the footer failed.
            dialog = ProgressDialog.show(SShoppingCartView.this.getContext(), "", Utils.getLocalString("loadingLabel"), true);
            // Read on the UI thread before the background step, which only reads this list.
            SShoppingCartView.this.items = SnappiiApplication.getInstance().getShoppingCart().getItems();
        }
        
        @Override
        protected List<ShoppingCartItem> doInBackground(String... params)
        {
            if (SShoppingCartView.this.items != null && !SShoppingCartView.this.items.isEmpty() && mPayPal == null)
            {
                mPayPal = SnappiiApplication.getInstance().getPayPal(SShoppingCartView.this.cartButton.isEnableShipping());
            }
            total = BigDecimal.ZERO;
            for (ShoppingCartItem item : items)
            {
                try
                {
                    BigDecimal count = new BigDecimal(item.getCount());
                    // Strips "$" and turns "," into "." before parsing, e.g. count 3 and price
                    // "$2,50" become 3 × 2.50 = 7.50 added to total; a price that still fails to
                    // parse is logged and left out of the sum.
                    BigDecimal price = new BigDecimal(item.getPrice().replace("$", "").replace(",", "."));
                    
                    total = total.add(count.multiply(price));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Wrong price format " + item.getPrice(), e);
                }
            }
            return SShoppingCartView.this.items;
        }
        
        @Override
        protected void onPostExecute(List<ShoppingCartItem> result)
        {
            try
            {
                Typeface typeFace = StylingUtils.getAppTypeFace();
                ShoppingItemArrayAdapter adapter = new ShoppingItemArrayAdapter(SShoppingCartView.this,
                        SShoppingCartView.this.items);
                
                currentAddress = Utils.getCurrentAddress();
                // Without this removal each refresh would stack another footer under the list.
                if (footerView != null)
                {
                    removeFooterView(footerView);
                }
                AppTheme appTheme = SnappiiApplication.getAppTheme();
                LayoutInflater inflater = (LayoutInflater) SShoppingCartView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against this list with attachToRoot false so it gets list layout
                // params; it is attached later by addFooterView.
                footerView = inflater.inflate(R.layout.shopping_cart_pay_layout, SShoppingCartView.this, false);
                adapter.setFooterView(footerView);
                
                footerView.setBackgroundColor(appTheme.getListBackgroundColor());
                
                TextView txtSubtotal = (TextView) footerView.findViewById(R.id.txt_subtotal);
                txtSubtotal.setTypeface(typeFace);
                txtSubtotal.setTextColor(appTheme.getListTextColor());
                txtSubtotal.setText(Utils.getLocalString("shoppingCartSubtotalTitle"));
                
                TextView txtSubtotalPrice = (TextView) footerView.findViewById(R.id.txt_subtotal_price);
                txtSubtotalPrice.setTypeface(typeFace);
                txtSubtotalPrice.setTextColor(appTheme.getListTextColor());
                // Uses the default locale's number format, which drops trailing zeros, so a total
                // of 7.50 shows as "$7.5".
                txtSubtotalPrice.setText("$" + DecimalFormat.getNumberInstance().format(total.doubleValue()));
                
                if (SShoppingCartView.this.cartButton.isEnableShipping())
                {
                    // The helper takes the total as a string and returns shipping at index 0 and
                    // tax at index 1; null means both are zero, and the label shows their sum.
                    double[] shippingTaxArray = PayPalUtils.getShippingTaxArray(Double.toString(total.doubleValue()));
                    if (shippingTaxArray != null)
                    {
                        shippingAmount = shippingTaxArray[0];
                        taxAmount = shippingTaxArray[1];
                    }
                    else
                    {
                        shippingAmount = taxAmount = 0;
                    }
                    ((TextView) footerView.findViewById(R.id.txt_shipping_price)).setText(Double.toString(shippingAmount + taxAmount) + "$");
                }
                else
                {
                    // With shipping off, both the amount and its description are hidden rather
                    // than shown as zero.
                    footerView.findViewById(R.id.txt_shipping_price).setVisibility(View.GONE);
                    footerView.findViewById(R.id.txt_desc).setVisibility(View.GONE);
                }
                
                if (mPayPal != null)
                {
                    final CheckoutButton payButton = mPayPal.getCheckoutButton(context, 1, 0);
                    payButton.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            try
                            {
                                // The cart is checked again at click time because it may have
                                // changed since the last refresh.
                                payButton.updateButton();
                                ShoppingCart shoppingCart = SnappiiApplication.getInstance().getShoppingCart();
                                if (shoppingCart != null && !shoppingCart.isEmpty())
                                {
                                    // Built from the item list taken at the last refresh, not from
                                    // the cart just checked.
                                    PayPalPayment payment = getPayment(items);
                                    UserPaymentAjuster paymentAdjuster = new UserPaymentAjuster(cartButton.isEnableShipping(),
                                            cartButton.isEnableShipping());
                                    
                                    Intent paypalIntent = mPayPal.checkout(payment, v.getContext(), paymentAdjuster, new ResultDelegate(""));
                                    SBundle bundle = new SBundle(SShoppingCartView.this.getControlId());
                                    // The bundle carries this control's id, so the result bus can
                                    // route the PayPal result back to onActivityResult here; the
                                    // context must be an Activity for the cast below.
                                    int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
                                    ((Activity) SShoppingCartView.this.getContext()).startActivityForResult(paypalIntent, requestCode);
                                }
                                else
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SShoppingCartView.this.getContext());
                                    builder.setMessage(Utils.getLocalString("shoppingCartEmptyMessage")).setCancelable(false).setPositiveButton("OK",
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(final DialogInterface dialogI, final int id)
                                                {
                                                    dialogI.cancel();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure, including a price that will not parse in
                                // getPayment, is only logged and no payment starts.
                                Log.e(TAG, "On paypal button click", e);
                            }
                        }
                    });
                    final ViewGroup mainLayout = (ViewGroup) footerView.findViewById(R.id.payment_button_layout);
                    
                    mainLayout.addView(payButton, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                }
                
                // With no items the button container is emptied, so no checkout button shows.
                if (items == null || items.isEmpty())
                {
                    final ViewGroup mainLayout = (ViewGroup) footerView.findViewById(R.id.payment_button_layout);
                    mainLayout.removeAllViews();
                }
                
                // The footer goes in before setAdapter, the order that ListView on older platform
                // levels requires for footers.
                addFooterView(footerView);
                setAdapter(adapter);
                
                // The offline warning appears only when the cart is empty and there is no
                // connection.
                if ((result == null || result.isEmpty()) && !Utils.isConnected())
                {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(SShoppingCartView.this.getContext()).create();
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage("Unable to retrieve data, not connected to internet");
                    alertDialog.show();
                    
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Shopping cart tab error on PostExecute", e);
            }
            // Runs outside the try so the progress dialog closes even when building the footer
            // threw.
            if (dialog != null)
            {
                dialog.dismiss();
            }
        }
    }
    
    /**
     * Empties the application's cart and the list; removing the footer first keeps it from
     * lingering with a null adapter.
     */
    public void clearCart()
    {
        SnappiiApplication.getInstance().getShoppingCart().clear();
        if (footerView != null)
        {
            removeFooterView(footerView);
        }
        setAdapter(null);
    }
    
    @Override
    public SnappiiFrame getFrame()
    {
        return this.frame;
    }
    
    @Override
    public void setFrame(SnappiiFrame frame)
    {
        this.frame= frame;
    }
    
    @Override
    public boolean isVisible()
    {
        return ViewUtils.isVisible(this);
    }
    
    @Override
    public SValue getValue()
    {
        // The cart exposes no value to the form system.
        return null;
    }
    
    @Override
    public void setValue(SValue value)
    {
        // The argument is ignored; setting a value just reloads the cart.
        this.refresh();
    }
    
    @Override
    public String getControlId()
    {
        return this.controlId;
    }
    
    @Override
    public void setControlId(String controlId)
    {
        this.controlId = controlId;
    }
    @Override
    public void setSViewListener(SViewListener sViewListener) {}
    
    @Override
    public void setVisible(boolean isVisible)
    {
        ViewUtils.setVisible(this, isVisible);
    }
    
    /**
     * Acts only on results for this control's id and always returns false; success empties the
     * cart and list, and any other result just shows a message.
     */
    @Override
    public boolean onActivityResult(SBundle bundle)
    {
        if (this.controlId.equals(bundle.getControlId()))
        {
            String msg;
            switch (bundle.getResultCode())
            {
                case Activity.RESULT_OK:
                {
                    SnappiiApplication.getInstance().getShoppingCart().clear();
                    msg = Utils.getLocalString("paypalOrderSuccessMessage");
                    clearCart();
                    break;
                }
                case Activity.RESULT_CANCELED:
                {
                    msg = Utils.getLocalString("paypalOrderCancelledTitle");
                    break;
                }
                default:
                    msg = "Unknown error";
            }
            Toast.makeText(this.getContext(), msg, Toast.LENGTH_LONG).show();
        }
        return false;
    }
    
    /**
     * Turns each cart item into a PayPal invoice item with a fresh id, unit price, quantity and
     * line total, using the same "$" and "," clean-up as the background sum, e.g. count 2 and
     * "$3,5" give unit 3.5 and line total 7.0. Each line total is also added to the total field. A
     * price that fails to parse throws here and is caught by the click handler.
     */
    private PayPalPayment getPayment(List<ShoppingCartItem> items)
    {
        List<PayPalInvoiceItem> paypalItems = new ArrayList<PayPalInvoiceItem>();
        for (ShoppingCartItem item : items)
        {
            PayPalInvoiceItem paymentItem = new PayPalInvoiceItem();
            paymentItem.setName(item.getName());
            paymentItem.setID(Utils.guid());
            BigDecimal count = new BigDecimal(item.getCount());
            BigDecimal price = new BigDecimal(item.getPrice().replace("$", "").replace(",", "."));
            BigDecimal sum = count.multiply(price);
            total = total.add(sum);
            paymentItem.setTotalPrice(sum);
            // intValue drops any fraction, so a count of 2.5 is sent as quantity 2 while the line
            // total keeps 2.5 × price.
            paymentItem.setQuantity(count.intValue());
            paymentItem.setUnitPrice(price);
            paypalItems.add(paymentItem);
        }
        
        PayPalPayment payment = PayPalUtils.getPayment(mPayPal, this.cartButton.isEnableShipping(), this.cartButton.isEnableShipping(),
                paypalItems.toArray(new PayPalInvoiceItem[1]));
        
        return payment;
    }
}
