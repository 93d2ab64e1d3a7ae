package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.values.SFormValue;

/**
 * A submit step that carries out one of the form's actions (send to the server, by e-mail, into a
 * data source, log in or sign up) with the prepared form value.
 */
public abstract class FormSubmitTask extends SubmitTask {

    /**
     * When null, AsyncFormSubmit can't remove this step from the record after a partial failure,
     * so the step runs again on every retry.
     */
    private final FormAction action;

    /**
     * @param action the action carried out; null for a step that is no configured action, as
     *               saving an advanced control's item into its own data source
     */
    public FormSubmitTask(FormAction action, SFormValue formValue) {
        super(formValue);
        this.action = action;
    }

    public FormAction getAction() {
        return action;
    }
}
