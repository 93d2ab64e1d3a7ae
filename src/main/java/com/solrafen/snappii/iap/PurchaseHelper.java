package com.solrafen.snappii.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.Collections;

/**
 * In-app billing of the app: ad removal and monthly or yearly subscriptions (their product ids
 * are in the config's PurchaseConfig). No billing service can be reached from this app, so
 * billing here is a stand-in: setup succeeds, the store reports no purchases, and every purchase
 * flow ends unsuccessfully without charging anything. What is owned is what the application's
 * PurchasesInfo holds, which updatePurchaseInfo replaces with the store's (empty) answer.
 */
public class PurchaseHelper {

    private static final String DEFAULT_TAG = PurchaseHelper.class.getSimpleName();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final String publicKey;
    /**
     * Debug messages are logged under debugTag only while debugLogging is on. Only
     * enableDebugLogging changes either of them.
     */
    private boolean debugLogging = false;
    private String debugTag = DEFAULT_TAG;
    /**
     * startSetup sets this and dispose clears it. Without it, updatePurchaseInfo reports to its
     * handler, while the purchase flows throw.
     */
    private boolean setupDone = false;

    /**
     * @param publicKey the app's billing public key, which would verify purchase signatures
     */
    public PurchaseHelper(Context context, String publicKey) {
        // The context is not kept. The key is only checked, in startSetup, for whether one was
        // given.
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The helper is marked ready before the listener runs, so the callback may already update
        // purchases or start a flow.
        setupDone = true;
        logDebug("Billing setup finished; key given: " + StringUtils.isNotEmpty(publicKey));
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    /**
     * Asks the store which products the user owns, keeps the answer as the application's
     * PurchasesInfo and hands it to the handler. The store owns nothing for this app.
     */
    public void updatePurchaseInfo(AsyncHandler<PurchasesInfo> handler) {
        // A missing setup is handed to handler.onError instead of being thrown. With no handler it
        // is silently dropped.
        try {
            checkSetupDone("updatePurchaseInfo");
        } catch (IllegalStateException e) {
            if (handler != null) {
                handler.onError(e);
            }
            return;
        }
        // The application's PurchasesInfo is replaced, not merged, so after an update every
        // is...Purchased check returns false.
        PurchasesInfo info = new PurchasesInfo(Collections.<Purchase>emptyList());
        SnappiiApplication.getInstance().setPurchasesInfo(info);
        logDebug("Purchases updated: none owned");
        if (handler != null) {
            handler.onSuccess(info);
        }
    }

    /**
     * Starts buying a product. No store can take the payment, so the listener hears at once that
     * billing is unavailable, with no purchase.
     *
     * @throws IllegalStateException when setup has not finished
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        launchFlow(sku, "inapp", listener);
    }

    /**
     * As launchPurchaseFlow, for a subscription.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        launchFlow(sku, "subs", listener);
    }

    private void launchFlow(String sku, String itemType, OnIabPurchaseFinishedListener listener) {
        // This throws before the listener hears anything when setup has not run or the helper was
        // disposed.
        checkSetupDone("launchPurchaseFlow");
        logDebug("Purchase of " + itemType + " " + sku + " refused: billing unavailable");
        if (listener != null) {
            // The purchase passed is always null here, so a listener must check the result before
            // using it.
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not available on this device"), null);
        }
    }

    /**
     * Purchase flows never open a screen here, so no activity result is theirs.
     *
     * @return false: the result was not handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Ends the helper's connection to billing; it must be set up again before further use.
     */
    public void dispose() {
        // Only the ready flag is cleared; the application's PurchasesInfo stays as it was.
        setupDone = false;
        logDebug("Billing helper disposed");
    }

    public static boolean isAdRemovePurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        // This is false when no config is loaded or the product id is empty; PurchasesInfo is not
        // consulted then.
        return purchaseConfig != null && isPurchased(purchaseConfig.getAdRemovalProductId());
    }

    public static boolean isMonthSubscriptionPurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && isPurchased(purchaseConfig.getMonthlySubscription());
    }

    public static boolean isYearSubscriptionPurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && isPurchased(purchaseConfig.getYearlySubscription());
    }

    /**
     * The text of the &lt;currentSubscription.status&gt; tag: "active" while a monthly or yearly
     * subscription is owned, otherwise "inactive".
     */
    public static String getSubscriptionStatusString() {
        return isMonthSubscriptionPurchased() || isYearSubscriptionPurchased() ? "active" : "inactive";
    }

    public static String getPurchaseDialogMessage() {
        return Utils.getLocalString("purchaseDialogMessage",
                "You have used all your free submissions. Subscribe to go on submitting forms.");
    }

    /**
     * The label of the yearly plan's button, or "" when no yearly plan is configured.
     */
    public static String getPurchaseDialogYearButtonLabel() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        if (purchaseConfig == null || StringUtils.isEmpty(purchaseConfig.getYearlySubscription())) {
            return "";
        }
        return Utils.getLocalString("purchaseDialogYearButton", "Yearly subscription");
    }

    /**
     * The label of the monthly plan's button, or "" when no monthly plan is configured.
     */
    public static String getPurchaseDialogMonthButtonLabel() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        if (purchaseConfig == null || StringUtils.isEmpty(purchaseConfig.getMonthlySubscription())) {
            return "";
        }
        return Utils.getLocalString("purchaseDialogMonthButton", "Monthly subscription");
    }

    private static PurchaseConfig getPurchaseConfig() {
        Config config = SnappiiApplication.getConfig();
        // Null while the application has no config, which every static check treats as nothing
        // owned.
        return config != null ? config.getPurchaseConfig() : null;
    }

    private static boolean isPurchased(String sku) {
        // An empty or null product id is never owned, so an unconfigured product reads as not
        // purchased.
        if (StringUtils.isEmpty(sku)) {
            return false;
        }
        SnappiiApplication application = SnappiiApplication.getInstance();
        // No application, or no PurchasesInfo yet because no update has run, also means nothing is
        // owned.
        PurchasesInfo info = application != null ? application.getPurchasesInfo() : null;
        return info != null && info.isPurchased(sku);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            // The message names the operation. Both purchase flows report themselves as
            // launchPurchaseFlow.
            throw new IllegalStateException("Billing is not set up; cannot " + operation);
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(debugTag, message);
        }
    }
}
