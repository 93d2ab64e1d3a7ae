/*
 * Starts a purchase for the button's product by posting a StartPurchaseEvent on the default
 * EventBus. The event carries the product id, a product type and the button's control id, and
 * subscribers registered for it handle the purchase.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.iap.PurchaseConfig;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionButtonClick implements Executor {
    public static final String TAG = SubscriptionButton.class.getSimpleName();

    private final SubscriptionButton subscriptionButton;

    public SubscriptionButtonClick(SubscriptionButton subscriptionButton) {
        this.subscriptionButton = subscriptionButton;
    }

    public void execute() {
        final PurchaseConfig po = SnappiiApplication.getConfig().getPurchaseConfig();
        final String productId = subscriptionButton.getProductId();
        // The ad-removal product is bought as a one-time "inapp" item, and every other id as a
        // "subs" subscription. StringUtils.equals is null-safe, so two null ids also count as
        // equal and yield "inapp".
        final boolean inApp = StringUtils.equals(productId, po.getAdRemovalProductId());
        String productType = "subs";
        if (inApp) {
            productType = "inapp";
        }
        EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(productId, productType, subscriptionButton.getControlId()));
    }
}
