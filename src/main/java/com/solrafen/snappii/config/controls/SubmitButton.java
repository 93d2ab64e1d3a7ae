package com.solrafen.snappii.config.controls;

/**
 * Button that submits its form. The mode is "General" unless the config names another one; a
 * custom command is sent to the server instead of the default one when set.
 */
public class SubmitButton extends SnappiiButton {

    /**
     * Starts as "General", so a button whose mode is never set is in general mode.
     */
    private String submitMode = "General";
    private boolean ignoreValidation;
    private boolean showMessages;
    /**
     * Null unless set; only a set command replaces the default one.
     */
    private String customCommand;

    public SubmitButton(SnappiiButton button) {
        super(button);
    }

    public String getSubmitMode() {
        return submitMode;
    }

    public void setSubmitMode(String submitMode) {
        this.submitMode = submitMode;
    }

    public boolean isIgnoreValidation() {
        return ignoreValidation;
    }

    public void setIgnoreValidation(boolean ignoreValidation) {
        this.ignoreValidation = ignoreValidation;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public String getCustomCommand() {
        return customCommand;
    }

    public void setCustomCommand(String customCommand) {
        this.customCommand = customCommand;
    }

    /**
     * The "General" mode submits the whole form with its configured actions.
     */
    public boolean isGeneralMode() {
        // This is an exact, case-sensitive match: "general" is not general mode, and a null
        // submitMode gives false.
        return "General".equals(submitMode);
    }
}
