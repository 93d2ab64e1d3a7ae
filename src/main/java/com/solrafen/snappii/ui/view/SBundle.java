package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a control left behind when it started another activity for a result: the control's id,
 * extras of its own, and, once the activity has returned, the result code and data. The request
 * code it was started with is kept as its action id.
 */
public class SBundle {

    private final String controlId;
    /**
     * Never null, because setBundle swaps a null for an empty Bundle, so extras can be read
     * without a check.
     */
    private Bundle bundle = new Bundle();
    /**
     * Holds the request code the activity was started with. It is 0 until set.
     */
    private int actionId;
    /**
     * Boxed so that "not returned yet" (null) stays distinct from every real result code, 0
     * included.
     */
    private Integer resultCode;
    private Intent data;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    /**
     * Extras the control stores before starting the activity, read back with the result.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Null until the activity has returned.
     */
    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SBundle{controlId='" + controlId + "', actionId=" + actionId + ", resultCode=" + resultCode
                + ", data=" + data + ", bundle=" + bundle + "}";
    }
}
