/*
 * Shows a dialog offering a monthly and a yearly subscription once the free submission limit has
 * run out. Message and button labels come from PurchaseHelper, and a button whose label is empty
 * is hidden. Tapping a button posts a StartPurchaseEvent on the default EventBus with that plan's
 * product ID from the purchase config, the type "subs" and the control ID, then closes the dialog;
 * whatever subscribes to that event runs the purchase. The control ID arrives in arguments built
 * by wrapControlIdParam and is written to saved state so it survives recreation.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionsDialogFragment extends DialogFragment {

    /**
     * ID of the control the purchase is for, passed on with the purchase event; stays null if
     * neither saved state nor arguments hold it.
     */
    private String controlId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state is used instead of the arguments; both store the value
        // under the same "controlId" key.
        if (savedInstanceState != null) {
            initControlIdFromBundle(savedInstanceState);
        } else {
            initControlIdFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_dialog, container);
        final Button monthlySubscriptionButton = (Button) view.findViewById(R.id.monthlySubscription);
        final Button yearlySubscriptionButton = (Button) view.findViewById(R.id.yearlySubscription);
        TextView messageTextView = (TextView) view.findViewById(R.id.subscriptionDescription);

        String message = PurchaseHelper.getPurchaseDialogMessage();
        String yearButtonText = PurchaseHelper.getPurchaseDialogYearButtonLabel();
        String monthButtonText = PurchaseHelper.getPurchaseDialogMonthButtonLabel();

        // A null or empty label hides its button; for example, an empty yearly label leaves only
        // the monthly button visible.
        if (StringUtils.isNotEmpty(monthButtonText)) {
            monthlySubscriptionButton.setText(monthButtonText);
        } else {
            monthlySubscriptionButton.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(yearButtonText)) {
            yearlySubscriptionButton.setText(yearButtonText);
        } else {
            yearlySubscriptionButton.setVisibility(View.GONE);
        }

        getDialog().setTitle("Free submissions limit expired");
        messageTextView.setText(message);

        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        // Product IDs are read once when the view is built and captured by the click handlers
        // below.
        final String yearlySubscriptionProductId = purchaseConfig.getYearlySubscription();
        final String monthlySubscriptionProductId = purchaseConfig.getMonthlySubscription();

        monthlySubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the monthly product with purchase type "subs", then closes the dialog
                // without waiting for the purchase to finish.
                EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(monthlySubscriptionProductId, "subs", getControlId()));
                dismiss();
            }
        });

        yearlySubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(yearlySubscriptionProductId, "subs", getControlId()));
                dismiss();
            }
        });

        return view;
    }

    /**
     * Reads "controlId" from the given bundle, or from the arguments when the bundle is null; if
     * both are null, controlId is left unchanged.
     */
    private void initControlIdFromBundle(Bundle bundle) {
        if (bundle != null) {
            controlId = bundle.getString("controlId");
        } else if (getArguments() != null) {
            controlId = getArguments().getString("controlId");
        }
    }

    private String getControlId() {
        return controlId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current control ID before the superclass saves its own state, so onCreate can
        // read it back after recreation.
        putControlIdToBundle(getControlId(), outState);
        super.onSaveInstanceState(outState);
    }

    private static void putControlIdToBundle(String controlId, Bundle outState) {
        outState.putString("controlId", controlId);
    }

    /**
     * Builds the arguments bundle to pass to setArguments, using the same "controlId" key that
     * onCreate reads back.
     */
    public static Bundle wrapControlIdParam(String controlId) {
        Bundle bundle = new Bundle();
        putControlIdToBundle(controlId, bundle);
        return bundle;
    }

}
