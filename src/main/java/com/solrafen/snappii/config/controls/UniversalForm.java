/*
 * Declares what a form control exposes beyond Control and ServerFilteredControl: submit, clear and
 * reset buttons with their labels and messages, post-submit behaviour, report sharing, page
 * titles, auto-fill, server filter and sort options, and the form's actions. Two nested enums turn
 * configuration strings into choices through fromValue. The frame type and the action list can
 * also be changed through setters.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.Collection;
import java.util.List;

public interface UniversalForm extends Control, ServerFilteredControl {

    @Deprecated
    enum FrameType {
        BUTTON_VIEW,
        FRAMED_VIEW,
        FULLSCREEN_VIEW
    }

    /**
     * Each constant carries the exact configuration string that fromValue compares against.
     */
    enum ActionAfterSubmit {
        CLOSE("Close"),
        RESET("Reset"),
        CLEAR("Clear"),
        NONE("none");
        private final String value;

        private ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Compares exactly and case-sensitively with each constant's value. So Close gives CLOSE,
         * but close, null or unknown text give NONE.
         */
        public static ActionAfterSubmit fromValue(String value) {
            for (ActionAfterSubmit actionAfterFormSubmit : values()) {
                if (actionAfterFormSubmit.getValue().equals(value)) {
                    return actionAfterFormSubmit;
                }
            }
            return NONE;
        }
    }

    enum FormReportSharingMode {
        ALWAYS("always"),
        SAVE("save"),
        BY_USER_CHOICE("byUserСhoice"),
        BY_INPUT_CHOICE("byInputChoice"),
        SAVE_OPTIONAL_VIEW("saveOptionalView"),
        NONE("none");

        private final String value;

        private FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * As in ActionAfterSubmit.fromValue, an exact match is required: save gives SAVE, while
         * Save, null or unknown text give NONE.
         */
        public static FormReportSharingMode fromValue(String value) {
            for (FormReportSharingMode formSharingMode : values()) {
                if (formSharingMode.getValue().equals(value)) {
                    return formSharingMode;
                }
            }
            return NONE;
        }
    }

    ParsingUtils.ServerSearchConditions getUpdateActionServerFilter();

    List<SortOption> getServerSortOptions();

    String getSuccessfulSubmitMessage();

    Collection<Integer> getConnectedDatasources();

    String getSubmitStartedMessage();

    String getSubmitButtonLabel();

    boolean isShowSubmitButton();

    boolean isShowMessages();

    boolean isShowClearButton();

    boolean isShowResetButton();

    ActionAfterSubmit getActionAfterSubmit();

    FormReportSharingMode getFormReportSharingMode();

    List<String> getPageTitles();

    boolean isSubmitButtonOnEachPage();

    String getReportDialogText();

    String getBooleanInputForChoiceId();

    boolean isAllowUserChooseFormat();

    AutoFillSettings getAutoFillSettings();

    boolean isPercent();

    List<FormAction> getActions();

    int getSubmitButtonType();

    boolean isUseInvisibleFormMode();

    FrameType getFrameType();

    FormAction getDataSourceAction();

    FormAction getEmailAction();

    @Deprecated
    void setActions(List<FormAction> actions);

    void setFrameType(FrameType type);

    @Deprecated
    boolean isCalculator();
    
    boolean isEnableFormReportSharing();

}
