package com.solrafen.snappii.paypal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's PayPal account, from the config's "PayPal" object: "sandbox" (1/true for the test
 * environment), "liveAppId", who is paid ("recipient", an e-mail address, and "merchantName"), in
 * which currency ("currency", USD when absent), and what a payment adds: a flat "shippingAmount"
 * and a "taxPercent" of the subtotal.
 */
public class PaypalSettings {

    /**
     * These defaults match what parseJson sets for a missing key, except that parseJson never
     * leaves currency blank.
     */
    private boolean sandbox = false;
    private String liveAppId = "";
    private String recipient = "";
    private String merchantName = "";
    private String currency = "USD";
    private String shippingAmount = "";
    private String taxPercent = "";

    /**
     * Every key is optional.
     */
    public static PaypalSettings parseJson(JsonObject json) {
        PaypalSettings settings = new PaypalSettings();
        String sandbox = getString(json, "sandbox");
        // Only "1" or "true" in any case turn sandbox on; "0", "yes" or a missing key leave it
        // off.
        settings.sandbox = "1".equals(sandbox) || "true".equalsIgnoreCase(sandbox);
        settings.liveAppId = getString(json, "liveAppId");
        settings.recipient = getString(json, "recipient");
        settings.merchantName = getString(json, "merchantName");
        String currency = getString(json, "currency");
        // A blank currency keeps USD instead of passing an empty code.
        if (StringUtils.isNotBlank(currency)) {
            settings.currency = currency;
        }
        settings.shippingAmount = getString(json, "shippingAmount");
        settings.taxPercent = getString(json, "taxPercent");
        return settings;
    }

    private static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A missing key and JSON null both read as ""; numbers and booleans come back as their
        // text, e.g. 5 as "5", and a JSON object as value throws.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getLiveAppId() {
        return liveAppId;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The flat shipping amount as configured, "" when none.
     */
    public String getShippingAmount() {
        return shippingAmount;
    }

    /**
     * The tax in percent of the subtotal as configured, "" when none.
     */
    public String getTaxPercent() {
        return taxPercent;
    }
}
