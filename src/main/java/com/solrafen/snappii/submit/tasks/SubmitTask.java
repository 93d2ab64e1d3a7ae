/*
 * Holds the shared state of one submit step: the form value, a success flag that starts false, and
 * the ActionResult that subclasses set from run. Subclasses override run and may expose shared
 * reports; by default there are none. Every call to getRequestor returns the requestor's shared
 * instance.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collections;
import java.util.List;

public abstract class SubmitTask {
    private boolean isSuccessfullyFinished = false;
    private SFormValue formValue;
    private ActionResult actionResult;

    public SubmitTask(SFormValue formValue) {
        this.formValue = formValue;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }

    public ActionResult getResult() {
        return actionResult;
    }

    protected void setActionResult(ActionResult submitResult) {
        this.actionResult = submitResult;
    }

    public boolean isSuccessfullyFinished() {
        return isSuccessfullyFinished;
    }

    protected void setSuccessfullyFinished(boolean isSuccessfullyFinished) {
        this.isSuccessfullyFinished = isSuccessfullyFinished;
    }

    public abstract void run();

    public boolean hasReports() {
        return false;
    }

    public List<SharedReport> getReports() {
        // Returns the immutable empty list, so callers cannot add to it.
        return Collections.emptyList();
    }

    public NewSnappiiRequestor getRequestor() {
        return NewSnappiiRequestor.getSharedInstance();
    }
}
