/*
 * Serializable holder for a form's outcome: the resulting value and the navigation action to take,
 * with table id, position and parent control id set separately after construction.
 */
package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

public class FormResult implements Serializable {

    public SFormValue resultValue;
    public String tableId = null;
    /**
     * Boxed so that null can mean no position.
     */
    public Integer position = null;
    public FormManager.NavigationAction resultNavigationAction;
    public String parentControlId;

    public FormResult(SFormValue resultValue, FormManager.NavigationAction resultNavigationAction) {
        this.resultValue = resultValue;
        this.resultNavigationAction = resultNavigationAction;
    }
}
