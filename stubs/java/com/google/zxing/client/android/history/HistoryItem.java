/*
 * Stand-in for the ZXing Barcode Scanner app's scan history (com.google.zxing.client.android),
 * which no registry serves: one scan and the details kept with it.
 */
package com.google.zxing.client.android.history;

import com.google.zxing.Result;

public final class HistoryItem {

    private final Result result;
    private final String details;

    HistoryItem(Result result, String details) {
        this.result = result;
        this.details = details;
    }

    public Result getResult() {
        return result;
    }

    /** The details kept with the scan (the app keeps a coupon's state there); "" when none. */
    public String getDisplayAndDetails() {
        return details == null ? "" : details;
    }
}
