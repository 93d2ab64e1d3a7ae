/*
 * Serializable set of public flags for a form's behaviour, plus a FormResult; needProcessResult
 * sets its flag and stores the result in one call.
 */
package com.solrafen.snappii.ui.view.form;

import java.io.Serializable;

public class FormBehaviourConfig implements Serializable {

    private static final long serialVersionUID = 2L;

    public boolean needProcessResult = false;
    public FormResult formResult;

    public boolean needRefresh = false;
    public boolean needRefreshManualControls = false;
    public boolean needLoad = false;
    public boolean needCalcDefault = false;
    public boolean needSaveInitialState = false;
    public boolean needSaveByBack = false;

    public void needProcessResult(FormResult formResult) {
        needProcessResult = true;
        this.formResult = formResult;
    }
}
