/*
 * Adapts an advanced control to the UniversalForm interface by wrapping another form from the
 * configuration and replacing that form's actions with one data source action built from the
 * advanced control. The action is made once in the constructor, while the wrapped form is fetched
 * only in getControl, which looks it up by formId and returns this object. Layout, labels, pages,
 * buttons, messages and filter handling pass through to the wrapped form. Actions, frame type,
 * after-submit behaviour, email, auto-fill, sorting and report sharing are fixed here. Each
 * delegating method reads wrappedForm, so getControl has to run before any of them.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdvancedControlCustomForm implements UniversalForm, DynamicControl
{

    /**
     * Source of the single form action, kept for the life of the wrapper.
     */
    private final AdvancedControl advancedControl;

    /**
     * Null until getControl runs; each call to getControl replaces it with a fresh lookup.
     */
    private UniversalForm wrappedForm;

    private FormAction formAction;

    private String formId;

    private DataSourceEnums.SubmissionType submissionType;

    /**
     * Stores the arguments and builds the form action at once, so the action does not depend on
     * the wrapped form and exists before getControl is called.
     */
    public AdvancedControlCustomForm(AdvancedControl advancedControl, String formId, DataSourceEnums.SubmissionType submissionType)
    {
        this.advancedControl = advancedControl;
        this.formId = formId;
        this.submissionType = submissionType;
        initDataSourceAction();
    }

    /**
     * Maps ADD to 1 and every other submission type, null included, to 2 before passing it to
     * AdvancedControlAction.from.
     */
    private void initDataSourceAction()
    {
        formAction = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2);
    }

    @Override
    public SnappiiFrame getFrame()
    {
        return wrappedForm.getFrame();
    }

    @Override
    public String getImageUrl()
    {
        return wrappedForm.getImageUrl();
    }

    @Override
    public String getTitle()
    {
        return wrappedForm.getTitle();
    }

    @Override
    public String getControlId()
    {
        return wrappedForm.getControlId();
    }

    @Override
    public String getCustomFontName()
    {
        return wrappedForm.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle()
    {
        return wrappedForm.getCustomFontStyle();
    }

    @Override
    public String getName()
    {
        return wrappedForm.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes()
    {
        return wrappedForm.getAllowedUserTypes();
    }

    @Override
    public ControlType getControlType()
    {
        return wrappedForm.getControlType();
    }

    @Override
    public List<Control> getControls()
    {
        return wrappedForm.getControls();
    }

    /**
     * Passes the orientation through unchanged.
     */
    @Override
    @Deprecated
    public List<List<Control>> getPages(final int orientation)
    {
        return wrappedForm.getPages(orientation);
    }

    @Override
    public AdSettings getAdSettings()
    {
        return wrappedForm.getAdSettings();
    }

    @Override
    public String getControlTypeConfig()
    {
        return wrappedForm.getControlTypeConfig();
    }

    @Override
    public String getLabel()
    {
        return wrappedForm.getLabel();
    }

    @Override
    @Deprecated
    public Control.ControlView getControlView()
    {
        return wrappedForm.getControlView();
    }

    /**
     * Returns a fixed value instead of the wrapped form's.
     */
    @Override
    public int getControlViewType()
    {
        return 1;
    }

    @Override
    public Formula getEnablingFormula()
    {
        return wrappedForm.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula()
    {
        return wrappedForm.getViewingFormula();
    }

    @Override
    public String getTableInputId()
    {
        return wrappedForm.getTableInputId();
    }

    @Override
    public boolean isSharingEnabled()
    {
        return wrappedForm.isSharingEnabled();
    }

    @Override
    public boolean isAutoMoveIfHidden()
    {
        return wrappedForm.isAutoMoveIfHidden();
    }

    @Override
    public boolean isControlContainer()
    {
        return wrappedForm.isControlContainer();
    }

    @Override
    public Control getWrappedControl()
    {
        return wrappedForm.getWrappedControl();
    }

    @Override
    public String getLinkedControlId()
    {
        return wrappedForm.getLinkedControlId();
    }

    @Override
    public ButtonTheme getTheme()
    {
        return wrappedForm.getTheme();
    }

    @Override
    public List<List<Control>> getPages()
    {
        return wrappedForm.getPages();
    }

    /**
     * Wraps the one built action in an immutable single-element list, so callers can't add or
     * remove actions; setActions throws for the same reason.
     */
    @Override
    public List<FormAction> getActions()
    {
        return Collections.singletonList(formAction);
    }

    @Override
    public FormAction getDataSourceAction()
    {
        return formAction;
    }

    /**
     * Null because the only action here is the data source action.
     */
    @Override
    public FormAction getEmailAction()
    {
        return null;
    }

    /**
     * Throws on every call, which keeps the action list fixed to the one built from the advanced
     * control.
     */
    @Override
    @Deprecated
    public void setActions(List<FormAction> actions)
    {
        throw new UnsupportedOperationException("Can't rewrite actions in wrapper");
    }

    /**
     * Null like getAutoFillSettings, so this wrapper holds no filter state of its own; the filter
     * methods below reach the wrapped form's filters.
     */
    @Override
    public ParsingUtils.ServerSearchConditions getUpdateActionServerFilter()
    {
        return null;
    }

    @Override
    public boolean isShowMessages()
    {
        return false;
    }

    @Override
    public boolean isUseInvisibleFormMode()
    {
        return false;
    }

    @Override
    public boolean isPercent()
    {
        return wrappedForm.isPercent();
    }

    @Override
    public boolean isSubmitButtonOnEachPage()
    {
        return wrappedForm.isSubmitButtonOnEachPage();
    }

    @Override
    public boolean isCalculator()
    {
        return false;
    }

    @Override
    public FrameType getFrameType()
    {
        return FrameType.FULLSCREEN_VIEW;
    }

    /**
     * Ignores the argument, so getFrameType keeps returning FULLSCREEN_VIEW whatever a caller
     * sets.
     */
    @Override
    public void setFrameType(final FrameType frameType)
    {
    }

    @Override
    public List<SortOption> getServerSortOptions()
    {
        return null;
    }

    @Override
    public boolean isEnableFormReportSharing()
    {
        return false;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode()
    {
        return FormReportSharingMode.NONE;
    }

    @Override
    public String getReportDialogText()
    {
        return "";
    }

    @Override
    public String getBooleanInputForChoiceId()
    {
        return "";
    }

    @Override
    public boolean isAllowUserChooseFormat()
    {
        return false;
    }

    @Override
    public List<String> getPageTitles()
    {
        return wrappedForm.getPageTitles();
    }

    @Override
    public AutoFillSettings getAutoFillSettings()
    {
        return null;
    }

    @Override
    public boolean isShowSubmitButton()
    {
        return wrappedForm.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton()
    {
        return wrappedForm.isShowClearButton();
    }

    @Override
    public boolean isShowResetButton()
    {
        return wrappedForm.isShowResetButton();
    }

    @Override
    public int getSubmitButtonType()
    {
        return 16;
    }

    /**
     * Fixed to CLOSE regardless of the wrapped form's setting.
     */
    @Override
    public ActionAfterSubmit getActionAfterSubmit()
    {
        return ActionAfterSubmit.CLOSE;
    }

    @Override
    public String getSuccessfulSubmitMessage()
    {
        return wrappedForm.getSuccessfulSubmitMessage();
    }

    @Override
    public String getSubmitStartedMessage()
    {
        return wrappedForm.getSubmitStartedMessage();
    }

    @Override
    public String getSubmitButtonLabel()
    {
        return wrappedForm.getSubmitButtonLabel();
    }

    /**
     * Comes from the wrapped form's own actions, not from the action built here, so it can differ
     * from what getActions returns.
     */
    @Override
    public Collection<Integer> getConnectedDatasources()
    {
        return wrappedForm.getConnectedDatasources();
    }

    /**
     * Goes to the wrapped form even though this wrapper reports no server filter or auto-fill
     * settings of its own.
     */
    @Override
    public void setFilterValues(final HashMap<String, SValue> values)
    {
        wrappedForm.setFilterValues(values);
    }

    @Override
    public HashMap<String, SValue> getFilterValues()
    {
        return wrappedForm.getFilterValues();
    }

    @Override
    public List<String> getFilterVariables()
    {
        return wrappedForm.getFilterVariables();
    }

    @Override
    public boolean isFilterReady()
    {
        return wrappedForm.isFilterReady();
    }

    @Override
    public void clearFilterValues()
    {
        wrappedForm.clearFilterValues();
    }

    /**
     * Looks up the form with formId in the given config and casts it. A control that is not a
     * UniversalForm throws ClassCastException, and a null lookup result passes the cast and leaves
     * wrappedForm null. Returns this wrapper rather than the found form, so the caller gets the
     * fixed action and settings from here. Calling it again with another config binds the wrapper
     * to the form found there.
     */
    @Override
    public Control getControl(final Config config)
    {
        UniversalForm control = (UniversalForm) config.getControlById(formId);
        this.wrappedForm = control;
        return this;
    }
}
