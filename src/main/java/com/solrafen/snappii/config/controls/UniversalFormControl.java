/*
 * Holds the settings of a multi-page form that extends a button: its pages of controls, page
 * titles, submit actions, button visibility flags, submit messages, report sharing options and two
 * filter holders. The filter holders are the update-action search conditions and the filter
 * options inside the auto-fill settings. setFilterValues, getFilterValues, getFilterVariables,
 * isFilterReady and clearFilterValues each act on whichever of the two is present. Actions are
 * looked up by their type string, and getConnectedDatasources picks the data source actions that
 * update records. Most other members store or return one value as given, without copies or checks.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Converter;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UniversalFormControl extends SnappiiButton implements UniversalForm
{
    private String formId = "";

    /**
     * The outer list is the pages and each inner list is the controls of one page; it is null
     * until setPages runs, and the getter returns the stored list itself.
     */
    private List<List<Control>> pages;

    private FrameType frameType = FrameType.BUTTON_VIEW;

    /**
     * Starts as an empty list in both constructors; setActions replaces it with the caller's list
     * object, so later changes the caller makes to that list show here.
     */
    private List<FormAction> actions;

    /**
     * Both the filter holder and the sort holder start as empty instances, so the null checks in
     * the filter methods only matter after a setter has stored null.
     */
    private ParsingUtils.ServerSearchConditions updateActionServerFilter = new ParsingUtils.ServerSearchConditions();

    private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();

    private boolean showMessages;

    private boolean isPercent;

    /**
     * The no-argument constructor leaves this false, while the copying constructor sets it true.
     */
    private boolean isSubmitButtonOnEachPage;

    private boolean isCalculator;

    private List<String> pageTitles;

    /**
     * Null until set, and while it is null the filter methods skip the auto-fill filter and use
     * only the update filter.
     */
    private AutoFillSettings autoFillSettings;

    private boolean showSubmitButton;

    private boolean showClearButton;

    private boolean showResetButton;

    private ActionAfterSubmit actionAfterSubmit;

    private boolean enableFormReportSharing = false;

    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;

    private String reportDialogText = "";

    private String booleanInputForChoiceId = "";

    private boolean allowUserChooseFormat = false;

    private String successfulSubmitMessage = "";

    private String submitStartedMessage = "";

    private String submitButtonLabel = "";
    private boolean useInvisibleFormMode;

    public UniversalFormControl()
    {
        actions = new ArrayList<FormAction>();
    }

    /**
     * Copies the button settings through the superclass constructor, then turns on the submit
     * button for each page, unlike the no-argument constructor.
     */
    public UniversalFormControl(SnappiiButton control)
    {
        super(control);
        isSubmitButtonOnEachPage = true;
        actions = new ArrayList<FormAction>();
    }

    @Override
    public List<List<Control>> getPages()
    {
        return pages;
    }

    @Override
    public int getControlViewType()
    {
        return 0;
    }

    public void setPages(List<List<Control>> pages)
    {
        this.pages = pages;
    }

    @Override
    public List<FormAction> getActions()
    {
        return actions;
    }

    /**
     * Returns the first action whose type is "submitByDatasource", or null when the list has none;
     * later matches are ignored.
     */
    @Override
    public FormAction getDataSourceAction()
    {
        for (FormAction action : actions) {
            if ("submitByDatasource".equals(action.getActionType())) {
                return action;
            }
        }
        return null;
    }

    /**
     * Runs the same scan for type "email": the first match wins, and the result is null if there
     * is none.
     */
    @Override
    public FormAction getEmailAction()
    {
        for (FormAction action : actions) {
            if ("email".equals(action.getActionType())) {
                return action;
            }
        }
        return null;
    }

    /**
     * Passes the list to FormAction.removeDoubleAction before storing it, so whatever that call
     * changes in the list is kept; the list itself is stored, not copied.
     */
    @Override
    @Deprecated
    public void setActions(List<FormAction> actions)
    {
        FormAction.removeDoubleAction(actions);
        this.actions = actions;
    }


    @Override
    public ParsingUtils.ServerSearchConditions getUpdateActionServerFilter()
    {
        return updateActionServerFilter;
    }

    @Override
    public boolean isShowMessages()
    {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages)
    {
        this.showMessages = showMessages;
    }

    @Override
    public boolean isUseInvisibleFormMode()
    {
        return useInvisibleFormMode;
    }

    public void setUseInvisibleFormMode(boolean value)
    {
        useInvisibleFormMode = value;
    }

    @Override
    public boolean isPercent()
    {
        return isPercent;
    }

    public void setPercent(boolean isPercent)
    {
        this.isPercent = isPercent;
    }

    @Override
    public boolean isSubmitButtonOnEachPage()
    {
        return isSubmitButtonOnEachPage;
    }

    public void setSubmitButtonOnEachPage(boolean isSubmitButtonOnEachPage)
    {
        this.isSubmitButtonOnEachPage = isSubmitButtonOnEachPage;
    }

    @Override
    public boolean isCalculator()
    {
        return isCalculator;
    }

    public void setCalculator(boolean isCalculator)
    {
        this.isCalculator = isCalculator;
    }

    @Override
    public FrameType getFrameType()
    {
        return frameType;
    }

    @Override
    public void setFrameType(FrameType frameType)
    {
        this.frameType = frameType;
    }

    /**
     * Reads the options straight from the stored sort holder, so replacing the holder through
     * setServerSortOptions changes what this returns.
     */
    @Override
    public List<SortOption> getServerSortOptions()
    {
        return updateActionServerSort.serverSortOptions;
    }

    public void setServerSortOptions(ParsingUtils.ServerSortConditions serverSortOptions)
    {
        updateActionServerSort = serverSortOptions;
    }

    /**
     * Replaces the whole filter holder; the filter-value methods below then act on the new one.
     */
    public void setServerSearchCondition(ParsingUtils.ServerSearchConditions serverSearchCondition)
    {
        updateActionServerFilter = serverSearchCondition;
    }

    @Override
    public boolean isEnableFormReportSharing()
    {
        return enableFormReportSharing;
    }

    public void setEnableFormReportSharing(boolean enableFormReportSharing)
    {
        this.enableFormReportSharing = enableFormReportSharing;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode()
    {
        return formReportSharingMode;
    }

    public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode)
    {
        this.formReportSharingMode = formReportSharingMode;
    }

    @Override
    public String getReportDialogText()
    {
        return reportDialogText;
    }

    public void setReportDialogText(String reportDialogText)
    {
        this.reportDialogText = reportDialogText;
    }

    @Override
    public String getBooleanInputForChoiceId()
    {
        return booleanInputForChoiceId;
    }

    public void setBooleanInputForChoiceId(String booleanInputForChoiceId)
    {
        this.booleanInputForChoiceId = booleanInputForChoiceId;
    }

    @Override
    public boolean isAllowUserChooseFormat()
    {
        return allowUserChooseFormat;
    }

    public void setAllowUserChooseFormat(boolean allowUserChooseFormat)
    {
        this.allowUserChooseFormat = allowUserChooseFormat;
    }

    @Override
    public List<String> getPageTitles()
    {
        return pageTitles;
    }

    public void setPageTitles(List<String> pageTitles)
    {
        this.pageTitles = pageTitles;
    }

    @Override
    public AutoFillSettings getAutoFillSettings()
    {
        return autoFillSettings;
    }

    public void setAutoFillSettings(AutoFillSettings autoFillSettings)
    {
        this.autoFillSettings = autoFillSettings;
    }

    @Override
    public boolean isShowSubmitButton()
    {
        return showSubmitButton;
    }

    public void setShowSubmitButton(boolean showSubmitButton)
    {
        this.showSubmitButton = showSubmitButton;
    }

    @Override
    public boolean isShowClearButton()
    {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton)
    {
        this.showClearButton = showClearButton;
    }

    @Override
    public boolean isShowResetButton()
    {
        return showResetButton;
    }

    @Override
    public int getSubmitButtonType()
    {
        return 16;
    }

    public void setShowResetButton(boolean showResetButton)
    {
        this.showResetButton = showResetButton;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit()
    {
        return actionAfterSubmit;
    }

    public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit)
    {
        this.actionAfterSubmit = actionAfterSubmit;
    }

    /**
     * Stores the same map object in both holders, so both read one shared map and a later clear
     * empties it for both; a null holder is skipped.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values)
    {
        if (updateActionServerFilter != null) {
            updateActionServerFilter.searchFilterValues = values;
        }
        if (autoFillSettings != null) {
            autoFillSettings.getFilterOptions().searchFilterValues = values;
        }
    }

    /**
     * Merges both holders' values into a new map, putting the update filter's entries second so
     * they win on equal keys. For example, auto-fill {a=1, b=2} and update {a=3} give {a=3, b=2}.
     * Returns null only when neither holder has a map, and changes to the returned map leave the
     * stored maps as they are.
     */
    @Override
    public HashMap<String, SValue> getFilterValues()
    {
        if (autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null || updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
            HashMap<String, SValue> values = new HashMap<String, SValue>();
            if (autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) {
                values.putAll(autoFillSettings.getFilterOptions().searchFilterValues);
            }
            if (updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
                values.putAll(updateActionServerFilter.searchFilterValues);
            }
            return values;
        }
        else {
            return null;
        }
    }

    /**
     * Lists the update filter's variables first, then the auto-fill filter's; a name found in both
     * appears twice, and with neither holder the list is empty.
     */
    @Override
    public List<String> getFilterVariables()
    {
        List<String> list = new ArrayList<>();
        if (updateActionServerFilter != null) {
            list.addAll(updateActionServerFilter.getVariables());
        }
        if (autoFillSettings != null) {
            list.addAll(autoFillSettings.getFilterOptions().getVariables());
        }
        return list;
    }

    /**
     * A missing holder counts as ready, so the result is true only when every present holder
     * reports ready; with both holders null it is true.
     */
    @Override
    public boolean isFilterReady()
    {
        return (getAutoFillSettings() == null || getAutoFillSettings().getFilterOptions().isFilterReady()) &&
                (getUpdateActionServerFilter() == null || getUpdateActionServerFilter().isFilterReady());
    }

    /**
     * Empties the maps in place rather than dropping them, so anything else holding the same map
     * object, such as the map shared by setFilterValues, sees it empty too.
     */
    @Override
    public void clearFilterValues()
    {
        if (updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
            updateActionServerFilter.searchFilterValues.clear();
        }
        if (autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) {
            autoFillSettings.getFilterOptions().searchFilterValues.clear();
        }
    }

    @Override
    public String getSuccessfulSubmitMessage()
    {
        return successfulSubmitMessage;
    }

    public void setSuccessfulSubmitMessage(String successfulSubmitMessage)
    {
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    @Override
    public String getSubmitStartedMessage()
    {
        return submitStartedMessage;
    }

    public void setSubmitStartedMessage(String submitStartedMessage)
    {
        this.submitStartedMessage = submitStartedMessage;
    }

    @Override
    public String getSubmitButtonLabel()
    {
        return submitButtonLabel;
    }

    public void setSubmitButtonLabel(String submitButtonLabel)
    {
        this.submitButtonLabel = submitButtonLabel;
    }

    /**
     * Keeps the non-null actions that are data source actions with submission type UPDATE and maps
     * each one to its data source id, in list order. The Converter is used only in the forward
     * direction through transform, so its backward step is not reached here. toList returns an
     * immutable snapshot, so later changes to the actions are not reflected.
     */
    @Override
    public Collection<Integer> getConnectedDatasources()
    {
        return FluentIterable.from(getActions()).filter(new Predicate<FormAction>()
        {
            @Override
            public boolean apply(FormAction input)
            {
                return input != null && input.isDataSourceAction() && input.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE;
            }
        }).transform(new Converter<FormAction, Integer>()
        {
            @Override
            protected Integer doForward(FormAction input)
            {
                return input.getDataSourceId();
            }

            @Override
            protected FormAction doBackward(Integer input)
            {
                return null;
            }
        }).toList();
    }
}
