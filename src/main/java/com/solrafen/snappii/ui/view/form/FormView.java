/*
 * Hosts one configured form as a view: it builds per-control values into a shared SFormValue, lays
 * the control pages out in a single-page or multi-page pager, and keeps views, formulas and that
 * value in step. setValue must run first, since init creates the pager, adapter, formula managers
 * and requestor that almost every other method uses. Work that needs built pages goes into the
 * afterPageCreated queue, which onPageCreated drains once. Save, submit, clear and reset each
 * flush lazy views into formValue, recalculate or validate, then store, submit, pop or rebuild.
 * Nested FormViews get this form as their invalidate listener and behaviour config holder.
 */
package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.asynctask.FormFillingPercent;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.DownloadStateChangedListener;
import com.solrafen.snappii.interfaces.FragmentLifecycleListener;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.fragments.AppMenuProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.snappii.ui.validation.FormValidator;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.BackButtonListener;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.IViewPager;
import com.solrafen.snappii.ui.view.MultiplePageViewPager;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SRadioInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.SinglePageViewPager;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom layout for form display
 */
public class FormView extends FrameLayout
        implements ViewPager.OnPageChangeListener,
        DataSourceInvalidateListener,
        ActivityLifecycleListener,
        FragmentLifecycleListener,
        HasSerializableState,
        InvalidateListener,
        Refreshable,
        SViewListener,
        FormPageAdapter.Listener,
        UserInputListener,
        BackButtonListener,
        CanSaveState,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
        ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnItemListValueRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener,
        ControlValueFormulasManager.OnValueRecalculatedListener,
        SButtonListener,
        SCanBeChanged,
        SView<SFormValue>,
        WaitActivityResult,
        SBaseListView.AdvancedListListener {

    /**
     * logging constant.
     */
    private static final String TAG = FormView.class.getName();

    /**
     * Starts empty and is replaced by the form value's control id in setValue; the state bundle
     * uses it as the key for the current page, scroll position and user-input flag.
     */
    private String controlId = "";

    private Control control;

    private String parentControlId;

    /**
     * The form's single value model, shared with the page adapter, the formula managers and the
     * radio manager; every view reads from and writes back into it.
     */
    private SFormValue formValue = null;
    private IViewPager viewPager;
    private FormPageAdapter pagerAdapter;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    private SViewFactory sViewFactory;
    /**
     * One list of controls per page, chosen by the form value's mode in init; getAllControls
     * flattens it under a lock on this list.
     */
    private List<List<Control>> pages;
    private ControlValueFormulasManager formulasManager;
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private boolean showFormFillingPercent = false;
    private TextView fillingPercentView;
    private Type type;
    private RadioInputManager radioInputManager;
    private InvalidateListener invalidateListener;
    private boolean hasUserInput = false;

    private UserInputListener userInputListener;
    private AppMenuProvider appMenuProvider;
    /**
     * Gate that wantReceive reports to child views; it is switched off while pages are built,
     * cleared or reset, and while it is off the filled-percentage task is skipped.
     */
    private boolean needRecalculate = false;
    /**
     * False from the start of init until onPageCreated finishes; while false, work that needs page
     * views is queued instead of run.
     */
    private boolean pageCreated;
    /**
     * Runnables waiting for the first page to be built; onPageCreated runs each one in order and
     * removes it, so each runs once.
     */
    private List<Runnable> afterPageCreated = new ArrayList<Runnable>();

    /**
     * Ids of calculated fields flagged to be recalculated on submit, filled by
     * collectRecalculateOnSubmitControls during init.
     */
    private List<String> recalculateOnSubmitControlIds;
    private OnChangeTitleListener changeTitleListener = null;
    private NeedLoginListener needLoginListener;
    private DatasourceItem itemForAutoFill = null;
    private FormBehaviourConfig behaviourConfig;
    /**
     * Ids of views that refresh only when a select or calculate button asks; refreshViews and
     * formClear skip them. Entries are appended on every init.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<String>();
    private boolean isDestroyed = false;
    private DownloadStateChangedListener downloadStateChangedListener;
    /**
     * Set and cleared by the submitter's listener; formSubmit does nothing while it is true, so a
     * second tap cannot start a second submission.
     */
    private boolean formSubmissionInProgress;
    /**
     * Copies of the values taken by saveInitialState; a user-initiated reset puts them back ahead
     * of the generated defaults.
     */
    private List<SValue> initialValues;

    public FormView(Context context) {
        super(context);
    }

    /**
     * Builds an empty view bound to a control; nothing is laid out until setValue supplies the
     * form value and runs init.
     */
    public static FormView createView(Context context, Control control) {
        FormView view = new FormView(context);
        view.control = control;
        view.controlId = control.getControlId();
        view.frame = control.getFrame();
        return view;
    }

    /**
     * Loads data from the database to SFormValue
     */
    public void loadFormDataFromDatabase() {
        Control controlToLoad;
        if (control.isControlContainer()) {
            controlToLoad = control.getWrappedControl();
        } else {
            controlToLoad = control;
        }
        loadFormDataFromDatabase(controlToLoad, formValue);
        radioInputManager.updateValues();

        // Only nested SFormValues whose control is a UniversalForm with a non-null, empty action
        // list are loaded here; nested forms with actions are saved and loaded through their own
        // FormView.
        for (SValue value : formValue.getValues()) {
            Control control = SnappiiApplication.getConfig().getControlById(value.getControlId());
            if (value instanceof SFormValue) {
                if (control instanceof UniversalForm) {
                    if (((UniversalForm)control).getActions() != null && ((UniversalForm)control).getActions().isEmpty()) {
                        loadFormDataFromDatabase(control, (SFormValue)value);
                    }
                }
            }
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, String value) {

        SValue updatedValue = formValue.getValueByControlId(controlId);

        if (updatedValue.isDefault() == null || updatedValue.isDefault()) {
            updatedValue.setDefault(true);
            valueRecalculated(controlId, value);
        }
    }

    @Override
    public void valueRecalculated(String updatedControlId, String value) {

        Log.d(TAG, "value recalculated " + updatedControlId + "   " + value);

        SValue updatedValue = formValue.getValueByControlId(updatedControlId);
        if (updatedValue != null) {
            updatedValue.setEmpty(StringUtils.isEmpty(value));
            updatedValue.setTextValue(value);
        }

        if (pagerAdapter != null) {

            boolean updatedFieldIsVisible = false;
            for (SView visibleView : pagerAdapter.getVisibleViews()) {

                String viewControlId = visibleView.getControlId();
                if (!viewControlId.equals(updatedControlId)) {
                    continue;
                }
                // Refreshable views other than data-source calculated fields reload themselves
                // from their sources instead of just taking the new value.
                if (visibleView instanceof Refreshable && !(visibleView instanceof DSCalculatedFieldView)) {
                    forceRefreshView(visibleView);
                } else {
                    visibleView.setValue(updatedValue);
                }
                // When a matching view is found and wantReceive is true, the value is not re-added
                // or re-announced here; otherwise the model is updated and dependents are told.
                updatedFieldIsVisible = wantReceive();
                break;
            }

            if (!updatedFieldIsVisible && updatedValue != null) {
                formValue.addControlValue(updatedValue);
                formulasManager.onValueUpdated(updatedValue);
            }
        }
    }

    @Override
    public void enableRecalculated(String controlId, boolean isEnable) {
        SValue changedValue = formValue.getValueByControlId(controlId);
        if (changedValue != null) {
            boolean viewIsVisible = true;

            for (SView view : pagerAdapter.getVisibleViews()) {
                if (!controlId.equals(view.getControlId())) {
                    continue;
                }
                // needRecalculate is forced off around setEnabled and then set to true, whatever
                // it was before, so the filled-percentage task does not run inside this call.
                setNeedRecalculate(false);
                view.setEnabled(isEnable);
                viewIsVisible = view.isVisible();
                setNeedRecalculate(true);
                break;
            }
            // If no visible view matched, viewIsVisible stays true and the flag follows isEnable
            // alone.
            changedValue.setEnabled(isEnable && viewIsVisible);
        } else {
            // Controls without a value, such as buttons, only have their view updated.
            for (SView view : pagerAdapter.getVisibleViews()) {
                if (controlId.equals(view.getControlId())) {
                    view.setEnabled(isEnable);
                    break;
                }
            }
        }
    }

    private void setNeedRecalculate(boolean needRecalculate) {
        this.needRecalculate = needRecalculate;
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        SView controlView = null;
        for (SView view : visibleViews) {
            if (controlId.equals(view.getControlId())) {
                view.setVisible(isVisible);
                controlView = view;
                break;
            }
        }
        // With no visible view the control counts as enabled; for example a hidden off-page input
        // shown again becomes enabled in the model.
        boolean isViewEnabled = controlView == null || controlView.isEnabled();
        Control recalculatedControl = SnappiiApplication.getConfig().getControlById(controlId);

        if (recalculatedControl instanceof FormInput) {
            final SValue value = formValue.getValueByControlId(controlId);
            if (value != null) {
                value.setEnabled(isVisible && isViewEnabled);
            }
        }

        // Radio inputs share a group value, so the radio manager re-evaluates the whole group
        // against the visible views.
        if (recalculatedControl instanceof RadioInput) {
            radioInputManager.showRecalculated(((RadioInput) recalculatedControl).getGroupId(), visibleViews);
        }

        // Visibility changes the page height, so the current page content is laid out again.
        refreshFormLayout();
    }

    @Override
    public void itemListValueRecalculated(String updatedControlId, String formula, String value) {
        SValue updatedValue = formValue.getValueByControlId(updatedControlId);
        if (updatedValue == null || updatedValue.isEmpty()) {
            return;
        }
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView visibleView : visibleViews) {
            if (updatedControlId.equals(visibleView.getControlId()) && visibleView instanceof SDataUploadInputView) {
                FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(updatedControlId);
                // The upload control maps the formula to one of its field ids, and the result is
                // stored under that field id.
                String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
                SDataUploadValue dataUploadValue = (SDataUploadValue) updatedValue;
                dataUploadValue.setFormulasFields(fieldId, value);
            }
        }
    }

    /**
     * Requests a new layout of the current page content
     */
    private void refreshFormLayout() {
        final int currentItem = viewPager.getCurrentPage();
        try {
            View childView = viewPager.getPageView(currentItem);
            if (childView instanceof ScrollView) {
                ScrollView childAt = (ScrollView) childView;
                if (childAt.getChildCount() > 0) {
                    childAt.getChildAt(0).requestLayout();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Receives result from waitActivities
     *
     * @param values results
     */
    public void sendActivityResults(final Collection<SBundle> values) {
        if (pageCreated) {
            applyActivityResults(values);
        } else {
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    applyActivityResults(values);
                }
            });
        }
    }

    /**
     * refresh all {@link Refreshable} views
     */
    public void refreshViews() {

        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            if (view instanceof Refreshable && !manualRefreshedControlIds.contains(view.getControlId())) {
                refreshView(view);
            }
        }
    }

    /**
     * Force-refreshes only the listed views, including manually refreshed ones; a null or empty
     * list does nothing.
     */
    public void refreshViews(List<String> viewsIdList) {
        if (viewsIdList != null && !viewsIdList.isEmpty()) {
            List<SView> visibleViews = pagerAdapter.getVisibleViews();
            for (SView view : visibleViews) {
                if (viewsIdList.contains(view.getControlId())) {
                    forceRefreshView(view);
                }
            }
        }
    }

    /**
     * Nested forms are reset without user intent, data-source calculated fields re-query, and
     * everything else takes the plain refresh path.
     */
    private void forceRefreshView(SView view) {
        if (view instanceof FormView) {
            ((FormView) view).reset(false);
        } else if (view instanceof DSCalculatedFieldView) {
            ((DSCalculatedFieldView) view).refresh();
        } else {
            refreshView(view);
        }

    }

    /**
     * Data-source calculated views and views that cannot refresh only log an error here.
     */
    private void refreshView(SView view) {
        if (view instanceof Refreshable && !(view instanceof DSCalculatedFieldView)) {
            ((Refreshable) view).refresh();
        } else {
            Log.e(TAG, "View with Id = " + view.getControlId() + "want to be Refreshable");
        }
    }

    /**
     * Runs the on-submit recalculation, flushes lazy views into formValue, then picks the action
     * by control kind: table inputs must validate before input history is saved and the form pops
     * with true.
     */
    public void formSave() {
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        Control control = getControl();
                        if (control instanceof AbstractTableInput) {
                            ValidationResult validationResult = formValidate();
                            if (validationResult.getStatus() == 0) {
                                saveInputHistory();
                                goBack(true);
                            } else {
                                showValidationError(validationResult);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            goBack(true);
                        } else if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM || getControl() instanceof AdvancedControl) {
                            formSubmit();
                        } else if (PdfFormControl.isPdfFormControl(control)) {
                            resetSavedData();
                            goBack(true);
                        }
                    }
                });

            }
        });
    }

    /**
     * Hides the keyboard and clears server filters first, then pops only after lazy views have
     * been written, so the returned formValue holds the latest input.
     */
    public void goBack(final boolean result) {
        keyboardHide();
        clearFilters();
        updateValue(new Runnable() {
            @Override
            public void run() {
                SnappiiApplication.getFormManager().popForm(formValue, result);
            }
        });
    }

    @Override
    public boolean onBackButtonPressed() {
        return dispatchBackEventToChildren();
    }

    /**
     * Offers the back press to views on the current page in order; the first one that handles it
     * stops the loop, and false lets the caller go back.
     */
    private boolean dispatchBackEventToChildren() {
        boolean isProcessed = false;
        List<SView> pageViews = pagerAdapter.getViewsOnPage(viewPager.getCurrentPage());
        for (SView view : pageViews) {
            if (view instanceof BackButtonListener) {
                isProcessed = ((BackButtonListener) view).onBackButtonPressed();
                if (isProcessed) {
                    break;
                }
            }
        }
        return isProcessed;
    }


    /**
     * Clears the filter values held by server-filtered controls, not their views;
     * clearServerFilteredControls below clears the views.
     */
    private void clearFilters() {
        for (Control button : getAllControls()) {
            if (button instanceof ServerFilteredControl) {
                ((ServerFilteredControl) button).clearFilterValues();
            }
        }
    }

    /**
     * Clears visible views of server-filtered controls that support clearing; controls whose view
     * is not visible are skipped.
     */
    private void clearServerFilteredControls() {
        FluentIterable<ServerFilteredControl> serverFilteredControls =
                FluentIterable.from(getAllControls()).filter(ServerFilteredControl.class);
        for (ServerFilteredControl control : serverFilteredControls) {
            SView sView = findViewByControlId(((Control) control).getControlId());
            if (sView != null && sView instanceof SCanBeCleared) {
                ((SCanBeCleared) sView).clear();
            }
        }
    }

    /**
     * Saves drafts before running the executor: with nothing to save it runs at once, forced
     * saving asks the user first, otherwise the forms are saved silently.
     */
    public void saveFormData(Executor executor, boolean hasForcedSaving) {

        List<FormView> formsToSave = prepareFormsToSave();
        if (formsToSave.isEmpty()) {
            executor.execute();
        } else {
            if (hasForcedSaving) {
                showSaveDialog(executor, formsToSave);
            } else {
                saveFormView(executor, formsToSave);
            }
        }
    }

    /**
     * The current form is saved only when the user has typed into it, it is a UniversalForm, and
     * it is not an advanced-list detail view unless it is a PDF form.
     */
    private List<FormView> prepareFormsToSave() {
        boolean needSaveCurrentForm;
        Control realFormControl;

        if (control.isControlContainer()) {
            realFormControl = control.getWrappedControl();
        } else {
            realFormControl = control;
        }

        if (hasUserInput() && realFormControl instanceof UniversalForm
                && (getType() != Type.ADVANCED_LIST_DETAIL_VIEW || realFormControl instanceof PdfFormControl)) {
            needSaveCurrentForm = true;
        } else {
            needSaveCurrentForm = false;
        }

        List<FormView> formsToSave = new ArrayList<FormView>();
        // Visible PDF viewers put their value into formValue; nested forms with input and a
        // non-empty action list are saved as well.
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof PdfViewer) {
                SPdfFormValue pdfFormValue = ((PdfViewer) view).getValue();
                if (hasUserInput()) {
                    needSaveCurrentForm = true;
                }
                formValue.addControlValue(pdfFormValue);
            }
            if (view instanceof FormView && ((FormView) view).hasUserInput()) {
                UniversalForm formViewControl = (UniversalForm) SnappiiApplication.getConfig().getControlById(view.getControlId());
                if (formViewControl.getActions() != null && !formViewControl.getActions().isEmpty()) {
                    formsToSave.add((FormView) view);
                }
            }
        }
        if (needSaveCurrentForm) {
            // The current form goes first, so its draft is stored before the nested ones.
            formsToSave.add(0, this);
        }
        return formsToSave;
    }

    /**
     * Yes saves and then continues, No continues without saving, and Cancel closes the dialog
     * without running the executor at all.
     */
    private void showSaveDialog(final Executor executor, final List<FormView> formsToSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        executor.execute();
                    }
                })
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogI, int id) {
                        dialogI.cancel();
                        saveFormView(executor, formsToSave);
                    }
                })
                .setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogI, int which) {
                        dialogI.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each form stores its own draft. When the behaviour config asks to save on back, formSave
     * takes over and the executor is not run here.
     */
    private void saveFormView(Executor executor, List<FormView> formsToSave) {
        for (FormView formView : formsToSave) {
            formView.storeFormDataToDatabase();
        }
        if (behaviourConfig.needSaveByBack) {
            formSave();
        } else {
            executor.execute();
        }
    }

    private boolean hasUserInput() {
        return hasUserInput;
    }

    /**
     * Remove save form value from database
     */
    public void resetSavedData() {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());

        try {

            Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
            if (control.isControlContainer()) {
                control = control.getWrappedControl();
            }
            String formId = control.getControlId();
            String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);

            SaveFormValueRecord record = helper.selectOne(formId, datasourceItemPrimaryKey);
            helper.delete(record);

        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Saves current state of form values to database
     */
    public void storeFormDataToDatabase() {
        SaveFormValueRecord record = new SaveFormValueRecord();
        Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        Control controlToSave;
        if (control.isControlContainer()) {
            controlToSave = control.getWrappedControl();
        } else {
            controlToSave = control;
        }
        SFormValue saveFormValue = new SFormValue(controlToSave.getControlId());
        for (SValue value : formValue.getValues()) {
            try {
                // A failing lookup for one value is logged and skipped so the rest of the form is
                // still saved.
                Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
                if (button instanceof FormInput || button instanceof PdfFormControl) {
                    saveFormValue.addControlValue(value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Save form value", e);
            }
        }
        String formId = saveFormValue.getControlId();
        // Uses the same key rule as loading and deleting, so the record is found again for the
        // same datasource item.
        String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
        record.setFormId(formId);
        record.setDataSourceItemPrimaryKey(datasourceItemPrimaryKey);
        record.setFormValue(saveFormValue);

        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            helper.save(record);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Get form control
     * @return form control
     */
    public Control getControl() {
        return control;
    }

    /**
     * When form is submitted
     */
    public void formSubmit() {
        keyboardHide();
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        if (!formSubmissionInProgress) {
                            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                            // if registration needed
                            if (!(getControl() instanceof LoginControl) && purchaseConfig != null && purchaseConfig.isEnforceRegistration()
                                    && (PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased())
                                    ) {
                                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                                if (userInfo.equals(UserLoginInfo.EMPTY_USER)) {
                                    if (needLoginListener != null) {
                                        needLoginListener.needLogin();
                                    }
                                    return;
                                }
                            }
                            // A status of 0 means every input passed validation; any other status
                            // shows the error and moves to the faulty control.
                            ValidationResult validationResult = formValidate();
                            if (validationResult.getStatus() == 0) {
                                // The limit check also counts this submission, so it must run only
                                // once per attempt.
                                if (!checkFreeFormSubmissionLimit(getControl())) {
                                    showSubscriptionDialog();
                                } else if (isLoginOrSignUpAction(getControl())) {
                                    // Show alert about offline login mode
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                                            .setCancelable(false)
                                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // Forms whose datasource needs OAuth ask the server whether
                                    // the token is valid; the literal reply "True" submits, any
                                    // other reply starts OAuth.
                                    final int datasourceId = OAuthHelper.getOAuthDatasourceId(control);
                                    if (!OAuthHelper.needRegistrationOAuth(datasourceId)) {
                                        startSubmit();
                                    } else {
                                        if (Utils.isConnected()) {
                                            final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) getContext());
                                            requestor.verifyOAuth(datasourceId, new AsyncHandler<String>() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    progressDialog.dismiss();
                                                    if (result.equals("True")) {
                                                        startSubmit();
                                                    } else {
                                                        startOAuth(datasourceId);
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getContext(), Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        } else {
                                            Toast.makeText(getContext(), Utils.getLocalString("noInternetConnection", "No internet connection"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else {
                                showValidationError(validationResult);
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Runs afterRecalculate from the formula manager's finished callback, or at once when no field
     * needs recalculation; a null callback is allowed.
     */
    private void recalculateOnSubmit(final Runnable afterRecalculate) {
        if (!recalculateOnSubmitControlIds.isEmpty()) {
            Log.v(TAG, "Recalculate on submit started");
            formulasManager.recalculateControls(recalculateOnSubmitControlIds,
                    new FormulasManagerBase.CalculationListener() {
                        @Override
                        public void calculationFinished(FormulasManagerBase.Calculation calculation, String value) {
                            if (afterRecalculate != null) {
                                afterRecalculate.run();
                            }
                        }
                    });
        } else {
            Log.v(TAG, "Recalculate on submit not started. Nothing to recalculate");
            if (afterRecalculate != null) {
                afterRecalculate.run();
            }
        }
    }

    /**
     * Builds a submitter for this control, value and type; the listener tracks the in-progress
     * flag and skips post-submit work once the view is destroyed.
     */
    private void startSubmit() {
        Submitter submitter = new Submitter(getContext(), getControl(), formValue, getType());
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
                formSubmissionInProgress = true;
            }

            @Override
            public void onSubmissionFinished() {
                formSubmissionInProgress = false;
            }

            @Override
            public void doAfterSubmit() {
                if (!isDestroyed()) {
                    doAfterFormSubmit();
                }
            }
        });
        submitter.submit();
    }

    /**
     * Success needs no handling here; failures show the exception message as a toast.
     */
    private void startOAuth(int datasourceId) {
        OAuthHelper.startOAuth(requestor, datasourceId, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears every input to an empty, non-default value, then pushes the fresh values into the
     * views with recalculation switched off, and turns it back on before recalculating all
     * formulas.
     */
    public void formClear(boolean initiatedByUser) {
        setNeedRecalculate(false);
        Log.d(TAG, "Clear form");
        keyboardHide();


        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        createEmptyValues(getAllFormInputs());
        radioInputManager.createEmptyValues(visibleViews);
        clearFilters();

        clearServerFilteredControls();

        // Table-selection controls keep their value as a table value, which is cleared in place
        // rather than replaced.
        for (List<Control> page : pages) {
            for (Control button : page) {
                if (TableSelectionControl.isTableSelectionControl(button)) {
                    SValue sValue = formValue.getValueByControlId(button.getControlId());
                    if (sValue instanceof STableInputValue) {
                        ((STableInputValue)sValue).clear();
                    }
                }
            }
        }

        // PDF viewers clear themselves. Other views take the new value, enabled only when shown
        // and enabled, and refreshable ones reload, with nested forms cleared recursively.
        for (SView visibleView : visibleViews) {
            if (visibleView instanceof PdfViewer) {
                ((PdfViewer)visibleView).clear(initiatedByUser);
            } else {
                String controlId = visibleView.getControlId();
                SValue newValue = formValue.getValueByControlId(controlId);
                if (newValue != null) {
                    newValue.setEnabled(visibleView.isEnabled() && visibleView.isVisible());
                    visibleView.setValue(newValue);
                }
                if (visibleView instanceof Refreshable) {
                    if (visibleView instanceof FormView) {
                        ((FormView)visibleView).formClear(initiatedByUser);
                    } else {
                        if (!manualRefreshedControlIds.contains(visibleView.getControlId())) {
                            refreshView(visibleView);
                        }
                    }
                }
            }
        }

        // Listeners are re-attached before recalculating all formulas; hasUserInput is reset last
        // so the clear itself does not count as input.
        formulasManager.setListeners(this, this, this, this, this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);
        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        hasUserInput = false;
    }

    @Override
    public void onPageCreationStarted(FormPageAdapter pageAdapter, int position) {
        setNeedRecalculate(false);
    }

    @Override
    public void onPageCreated(FormPageAdapter pageAdapter, int position, View pageView) {
        keyboardHide();
        refreshViews();
        List<SView> visibleViews = pageAdapter.getVisibleViews();
        for (final SView view : visibleViews) {
            view.setSViewListener(this);
            if (view instanceof SAdvancedListView) {
                ((SAdvancedListView) view).setListener(this);
            }
            if (view instanceof FormView) {
                if (((FormView)view).getControl() instanceof UniversalForm) {
                    ((FormView) view).setBehaviourConfig(getBehaviourConfig());
                }
            }
            if (view instanceof SCanBeChanged) {
                ((SCanBeChanged) view).setUserInputListener(this);
            }
        }
        radioInputManager.updateGroupsValue();

        Log.d(TAG, "requestLayout before afterPageCreated ");

        refreshFormLayout();

        // The iterator's remove drops each runnable after it runs, so queued work runs once even
        // if this method is called for later pages.
        Iterator<Runnable> afterPageCreatedIterator = afterPageCreated.iterator();
        while (afterPageCreatedIterator.hasNext()) {
            Runnable afterPageCreated = afterPageCreatedIterator.next();
            afterPageCreated.run();
            afterPageCreatedIterator.remove();
        }

        // Automatic formulas run only for the controls of the page that was just built.
        formulasManager.recalculateControlIfAuto(pages.get(position));
        for (SView sView : visibleViews) {
            if (sView instanceof SAdvancedListView) {
                ((SAdvancedListView) sView).setInvalidateListener(this);
            } else if (sView instanceof FormView) {
                ((FormView)sView).setInvalidateListener(this);
                ((FormView)sView).performBehaviour();
            }
        }
        checkAndDisableSharingButtons(visibleViews);
        setKeyboardType();
        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }


    /**
     * Pushes the model's current value into each visible view that has one.
     */
    private void updateViews(){
        for(SView view:pagerAdapter.getVisibleViews()){
            SValue sValue = formValue.getValueByControlId(view.getControlId());
            if(sValue!=null){
                view.setValue(sValue);
            }
        }
    }

    /**
     * Clones every value under its own id so later edits to formValue do not change the snapshot.
     */
    private void saveInitialState() {
        initialValues = new ArrayList<SValue>();
        for(SValue sValue : formValue.getValues()) {
            initialValues.add(sValue.clone(sValue.getControlId()));
        }
    }

    @Override
    public void onValueChanged(SView view) {
        Log.d(TAG, "logging onValueChanged()");

        SValue value;
        // A radio view's value is turned into its group's value by the radio manager, which also
        // updates the other radios in the group.
        if (view instanceof SRadioInputView) {
            value = radioInputManager.onValueUpdated((SRadioInputValue) view.getValue(), pagerAdapter.getVisibleViews());
        } else {
            value = view.getValue();
        }

        if (!wantReceive()) {
            formulasManager.onValueUpdated(value);
        }

        // The focused child is remembered before formulas run and asked for focus again
        // afterwards.
        View focusedControl = findFocus();

        if (value != null) {
            List<SView> visibleViews = pagerAdapter.getVisibleViews();
            formValue.addControlValue(value);
            formulasManager.onValueUpdated(value);
            checkAndDisableSharingButtons(visibleViews);

            if (view instanceof SMultiChoiceView) {
                MultipleChoiceList multichoice = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(view.getControlId());
                //Search child multichoice for current multichoice
                updateChildMultichoice(multichoice);
            }

            recalculateFilledPercentage();
            if (focusedControl != null) {
                focusedControl.requestFocus();
            }
        }
    }

    /**
     * Share buttons that are not limited to predefined content are enabled only while at least one
     * sharing-enabled control has a value.
     */
    private void checkAndDisableSharingButtons(List<SView> visibleViews) {
        for (Control button : getAllControls()) {
            if (button instanceof ShareButton && !((ShareButton) button).isSharePredefinedOnly()) {
                for (SView visibleView : visibleViews) {
                    String controlId = visibleView.getControlId();
                    if (controlId.equals(button.getControlId()) && visibleView instanceof SCustomButtonView) {
                        SCustomButtonView shareButtonView = (SCustomButtonView) visibleView;
                        shareButtonView.setEnabled(!isShareFormEmpty());
                    }
                }
            }
        }
    }

    /**
     * Lets lazily written views copy their input into formValue, then runs the callback; the
     * submit, save and back paths all wait on it.
     */
    public void updateValue(final Runnable callback) {
        LazyViewsProcessor.process(pagerAdapter.getVisibleViews(), formValue, callback);
    }

    /**
     * Flattens the pages into a new list, so callers can iterate it while pages change.
     */
    private List<Control> getAllControls() {
        List<Control> allControls = new ArrayList<Control>();
        synchronized (pages) {
            for (List<Control> page : pages) {
                allControls.addAll(page);
            }
            return allControls;
        }
    }

    /**
     * Returns false at the first sharing-enabled control with a non-empty value; controls without
     * sharing are ignored.
     */
    private boolean isShareFormEmpty() {
        boolean result = true;
        for (Control control : getAllControls()) {
            String controlId = control.getControlId();
            if (!control.isSharingEnabled()) {
                continue;
            }
            final SValue value = formValue.getValueByControlId(controlId);
            if (!value.isEmpty()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Finds multi-choice lists whose database options name the changed list as parent, and
     * refreshes their visible views so their options follow the parent's choice.
     */
    private void updateChildMultichoice(MultipleChoiceList multichoice) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        List<MultipleChoiceList> childMultichoicesList = new ArrayList<MultipleChoiceList>();

        for (Control button : getAllControls()) {
            if (button instanceof MultipleChoiceList) {
                MultipleChoiceList curMultichoice = (MultipleChoiceList) button;
                if (curMultichoice.getDbOptions() != null &&
                        multichoice.getControlId().equals(curMultichoice.getDbOptions().getParentMultipleInputId())) {
                    childMultichoicesList.add(curMultichoice);
                }
            }
        }
        for (MultipleChoiceList childList : childMultichoicesList) {
            for (SView curView : visibleViews) {
                if (curView.getControlId().equals(childList.getControlId())) {
                    SMultiChoiceView childView = (SMultiChoiceView) curView;
                    childView.refresh();
                }
            }
        }
    }

    /**
     * Runs the filled-percentage task only when the form shows it and recalculation is on; the
     * task writes into fillingPercentView.
     */
    private void recalculateFilledPercentage() {
        if (showFormFillingPercent && needRecalculate) {
            new FormFillingPercent(getAllControls(), formValue, fillingPercentView).execute();
        }
    }

    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(SBaseListView listView, String query) {
        keyboardHide();
    }

    /**
     * Hides the soft keyboard for this view's window.
     */
    public void keyboardHide() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Runs once: stops datasource updates, destroys the requestor, destroys nested forms, and
     * detaches the formula listeners so late results cannot reach a dead view.
     */
    private void destroy() {
        if (!isDestroyed) {
            isDestroyed = true;
            DataSourceManager.getInstance().unregisterInvalidateListener(this);

            requestor.destroy();
            requestor = null;
            for (SView visibleView : pagerAdapter.getVisibleViews()) {
                if (visibleView instanceof FormView) {
                    ((FormView) visibleView).destroy();
                }
            }
            formulasManager.setListeners(null, null, null, null, null);
            defaultValueFormulasManager.setListeners(null, null, null, null, null);
            sViewFactory = null;
        }
    }


    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * A fresh action factory gets this form's pages, requestor and value for every click; the
     * keyboard is hidden after the action runs, and true marks the click as handled.
     */
    @Override
    public boolean onSButtonClick(SView view) {
        SButtonActionFactory buttonListenerFactory = new SButtonActionFactory();
        buttonListenerFactory.setButtonsFromPages(pages).setRequestor(requestor).setFormValue(formValue).setParentView(this);
        Executor executor = buttonListenerFactory.getListener(view);
        executor.execute();

        keyboardHide();
        return true;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }


    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    @Override
    public void setValue(SFormValue value) {

        this.formValue = value;
        this.controlId = value.getControlId();
        init();
        initInvalidateWhenDataSourceChanged();
    }

    /**
     * Only UniversalForms with connected datasources register; their changes arrive in
     * onDataSourceInvalidated.
     */
    private void initInvalidateWhenDataSourceChanged() {
        if (control instanceof UniversalForm) {
            Collection<Integer> formDatasources = ((UniversalForm)control).getConnectedDatasources();
            if (formDatasources != null && !formDatasources.isEmpty()) {
                DataSourceManager.getInstance().registerInvalidateListener(this,
                        formDatasources.toArray(new Integer[formDatasources.size()]));
            }
        }
    }

    /**
     * Tears down old views and rebuilds the control, requestor, values, formula managers, adapter
     * and pager from formValue; page-dependent work is queued for onPageCreated.
     */
    private void init() {
        Log.d(TAG, "logging init()");
        removeAllViews();
        pageCreated = false;
        Config config = SnappiiApplication.getConfig();
        String formControlId = formValue.getControlId();

        if (config != null) {
            control = config.getControlById(formControlId);
        } else {
            control = new SnappiiButton();
            formValue = new SFormValue(getControl().getControlId());
            throw new IllegalStateException("App config is null");
        }

        // A previous requestor is destroyed before it is replaced, since init can run again on the
        // same view.
        if (requestor != null) {
            requestor.destroy();
        }
        requestor = new NewSnappiiRequestor();

        pages = getControl().getPages(formValue.getMode());
        sViewFactory = new SViewFactory(getContext(), requestor);

        List<Control> allControls = getAllControls();
        // Form-level autofill values are computed first; controls covered by them are left out of
        // default-value formulas, and they only fill controls that have no value yet.
        final List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);

        List<Control> defatultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(allControls, formLevelAutoFill);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defatultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);

        for (SValue autoFillValue : formLevelAutoFill) {
            if (formValue.getValueByControlId(autoFillValue.getControlId())==null){
                formValue.addControlValue(autoFillValue);
            }
        }

        if (control != null) {
            if (control instanceof UniversalForm) {
                showFormFillingPercent = ((UniversalForm) control).isPercent();
            }
        }
        // The autofill datasource item depends on the form type and is kept for reset to compare
        // against later changes.
        AutoFiller autoFiller = new AutoFiller(type);
        itemForAutoFill = autoFiller.getAutoFillItem(control,formValue);
        radioInputManager = new RadioInputManager(formValue);
        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();

        formulasManager = new ControlValueFormulasManager(allControls, formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this);

        pagerAdapter = new FormPageAdapter(sViewFactory, pages, this);
        pagerAdapter.setFormValue(formValue);
        pagerAdapter.setListener(this);

        // Several pages use the inflated pager with a page indicator and the filling-percent text;
        // a single page uses a simple pager attached to this view.
        if (pages.size() > 1) {
            final View pagerView = LayoutInflater.from(getContext()).inflate(R.layout.form_view, null, false);
            MultiplePageViewPager multiPagePager = (MultiplePageViewPager) pagerView.findViewById(R.id.pager);
            viewPager = multiPagePager;
            viewPager.setAdapter(pagerAdapter);
            PageIndicator pageIndicator = (PageIndicator) pagerView.findViewById(R.id.pagerTitleStrip);

            if (pageIndicator instanceof UnderlinePageIndicator) {
                ((UnderlinePageIndicator) pageIndicator).setFades(false);
            }

            ((View) pageIndicator).setVisibility(View.VISIBLE);

            pageIndicator.setViewPager(multiPagePager);
            pageIndicator.setOnPageChangeListener(this);

            fillingPercentView = (TextView) pagerView.findViewById(R.id.fillingPercent);
            fillingPercentView.setVisibility(showFormFillingPercent ? VISIBLE : GONE);
            fillingPercentView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            addView(pagerView);
        } else {
            viewPager = new SinglePageViewPager(this);
            viewPager.setOnPageChangeListener(this);
            // For a single page, views are removed and the adapter is set on a later pass of the
            // message queue.
            FormView.this.post(new Runnable() {
                @Override
                public void run() {
                    FormView.this.removeAllViews();
                    viewPager.setAdapter(pagerAdapter);
                }
            });
        }
        // Queues the restore of page, scroll and child state so it runs once the page views exist.
        restoreState(formValue.getStateBundle());

        // Framed views do not grab focus; other forms take focus themselves before their children.
        boolean needRequestFocus = true;
        if (control instanceof UniversalForm) {
            final UniversalForm formControl = (UniversalForm) control;
            if (UniversalForm.FrameType.FRAMED_VIEW.equals(formControl.getFrameType())) {
                needRequestFocus = false;
            }
        }
        if (needRequestFocus) {
            FormView.this.setFocusableInTouchMode(true);
            FormView.this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            FormView.this.requestFocus();
        }

        collectManualRefreshedViews();
        collectRecalculateOnSubmitControls();

        // Nested forms that refresh only on a button press are left out of the automatic
        // recalculation.
        List<Control> nestedForms = new ArrayList<Control>();
        for (Control control : allControls) {
            if (control instanceof UniversalForm && !manualRefreshedControlIds.contains(control.getControlId())) {
                nestedForms.add(control);
            }
        }

        formulasManager.recalculateControlIfAuto(nestedForms);

        // Formulas with no inputs are run after the current message so listeners and views are in
        // place.
        FormView.this.post(new Runnable() {
            @Override
            public void run() {
                formulasManager.recalculateIndependent();
            }
        });
    }


    /**
     * Rebuilt on every init, so a reconfigured form never keeps stale ids.
     */
    private void collectRecalculateOnSubmitControls() {
        recalculateOnSubmitControlIds = new ArrayList<String>();
        for (Control button : getAllControls()) {
            if (button instanceof CalculatedField && ((CalculatedField) button).isRecalculateOnSubmit()) {
                recalculateOnSubmitControlIds.add(button.getControlId());
            }
        }
    }

    /**
     * Select buttons list the controls they fill; calculate buttons contribute only their
     * data-source calculated fields.
     */
    private void collectManualRefreshedViews() {
        for (Control button : getAllControls()) {
            if (button instanceof SelectButton) {
                manualRefreshedControlIds.addAll(((SelectButton) button).getSelectControls());
            } else if (button instanceof CalculateButton) {
                for (String controlId : ((CalculateButton)button).getCalculatedFieldsId()) {
                    if (SnappiiApplication.getConfig().getControlById(controlId) instanceof DSCalculatedField) {
                        manualRefreshedControlIds.add(controlId);
                    }
                }
            }
        }
    }

    /**
     * Creates a value for each control that has none, filled from the datasource item when the
     * control allows autofill; existing values are kept.
     */
    private void createControlValues(DatasourceItem currentDataSourceItem) {
        for (Control button : getAllControls()) {
            SValue valueByControlId = formValue.getValueByControlId(button.getControlId());
            if (valueByControlId == null) {
                SValue value;
                // For advanced-list custom forms in mode 2, autofill is forced on for inputs while
                // the value is created, then the control's own setting is restored.
                if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM && formValue.getMode() == 2
                        && button instanceof FormInput) {
                    FormInput formInput = (FormInput) button;
                    boolean oldEnableAutoFill = formInput.isEnableAutoFill();
                    formInput.setEnableAutoFill(true);
                    value = SValueFactory.createControlValue(button, currentDataSourceItem);
                    formInput.setEnableAutoFill(oldEnableAutoFill);
                } else {
                    value = SValueFactory.createControlValue(button, currentDataSourceItem);
                }
                formValue.addControlValue(value);
            }
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            if (view instanceof WaitActivityResult) {
                WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                waitActivityResult.onActivityResult(sbundle);
            }
        }
        return false;
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (changeTitleListener != null && control instanceof UniversalForm) {
            changeTitleListener.onChangeTitle();
        }
        addCustomMenuItems(position);
        setKeyboardType();
    }

    /**
     * Clears all custom menu items, then adds the ones offered by views on the given page; nothing
     * happens without a menu provider.
     */
    private void addCustomMenuItems(int currentPage) {
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(currentPage);
            List<CustomMenuItem> customMenuItemsOnPage = new ArrayList<CustomMenuItem>();
            for (SView view : viewsOnPage) {
                if (view instanceof WantToAppMenu) {
                    customMenuItemsOnPage.addAll(((WantToAppMenu) view).getCustomMenuItem());
                }
            }
            if (!customMenuItemsOnPage.isEmpty()) {
                appMenuProvider.addCustomMenuItems(customMenuItemsOnPage);
            }
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentPage();
    }

    /**
     * Uses the page's own title when one exists at that index, for example page 2 with three
     * titles gives the third; otherwise the control's title.
     */
    public String getTitle() {
        int currentPage = getCurrentPage();
        if (control instanceof UniversalForm) {
            List<String> pageTitles = ((UniversalForm) control).getPageTitles();
            if (pageTitles != null && currentPage < pageTitles.size()) {
                return pageTitles.get(currentPage);
            }
        }
        return getControl().getTitle();
    }

    /**
     * Framed views keep the window's mode. Pages holding frame or full-screen advanced lists, or
     * tables with cell controls, pan under the keyboard; other pages resize.
     */
    private void setKeyboardType() {
        Control formControl = getControl();
        if (formControl instanceof UniversalForm && ((UniversalForm) formControl).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            return;
        }
        int currentPage = viewPager.getCurrentPage();
        List<Control> controlsOnPage = null;
        // A control without pages counts its controls as page 0; other page numbers then find no
        // controls and resize.
        if (!getControl().getPages().isEmpty()) {
            controlsOnPage = getControl().getPages().get(currentPage);
        } else if (currentPage == 0) {
            controlsOnPage = getControl().getControls();
        }
        boolean needSpan = false;
        if (controlsOnPage != null) {
            for (Control control : controlsOnPage) {
                if ((control instanceof AdvancedList && (control.getControlType() == ControlType.FRAME || control.getControlType() == ControlType.FULL_SCREEN)) ) {
                    needSpan = true;
                    break;
                } else if (control instanceof TableInput) {
                    TableInput tableInput = (TableInput) control;
                    if (tableInput.getCellControls() != null) {
                        needSpan = true;
                        break;
                    }
                }
            }
        }

        int softInputMode = needSpan ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ((Activity) (getContext())).getWindow().setSoftInputMode(softInputMode);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setChangeTitleListener(OnChangeTitleListener changeTitleListener) {
        this.changeTitleListener = changeTitleListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds all values from autofill and defaults, optionally with the initial snapshot,
     * re-syncs the views and recalculates; formulas stay off until the values are in place.
     */
    public void reset(boolean initiatedByUser) {
        Log.d(TAG, "reset");
        if (initiatedByUser) {
            Utils.hideKeyboard(getContext(), FormView.this);
        }
        setNeedRecalculate(false);

        notifyDownloadStarted();
        formulasManager.setEnabled(false);
        defaultValueFormulasManager.setEnabled(false);

        clearFilters();

        clearServerFilteredControls();

        // reload data from remote source if needed
        DatasourceItem changes= loadDataSourceChanges(itemForAutoFill);
        if (changes != null) {
            itemForAutoFill=changes;
        }

        // The value list is emptied first so each control is recreated. Form-level autofill comes
        // first, then the initial snapshot on user resets, then control values only for the rest.
        formValue.getValues().clear();

        final List<SValue> formLevelAutoFillValues = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFillValues);

        if (initiatedByUser && initialValues != null) {
            formValue.addControlValues(initialValues);
        }

        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();

        // PDF viewers reset themselves; other views get their rebuilt value with the same enabled
        // rule as formClear.
        for (SView sView : pagerAdapter.getVisibleViews()) {
            if (sView instanceof PdfViewer) {
                ((PdfViewer)sView).reset(initiatedByUser);
            } else {
                final SValue sValue = formValue.getValueByControlId(sView.getControlId());
                if (sValue != null) {
                    sValue.setEnabled(sView.isEnabled() && sView.isVisible());
                    sView.setValue(sValue);
                }
            }
        }
        refresh();
        notifyDownloadFinished(true);

        // Default formulas are recalculated before the other formulas so later formulas see the
        // new defaults.
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this);
        setNeedRecalculate(true);

        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll();

        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        hasUserInput = false;
    }

    private void loadInputHistory() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof HasInputHistory && ((HasInputHistory) view).isHistoryEnabled()) {
                InputHistoryManager.setInputHistory(view.getControlId(), (HasInputHistory) view);
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    private void notifyDownloadStarted() {
        if (downloadStateChangedListener != null) {
            downloadStateChangedListener.downloadStarted();
        }
    }

    /**
     * Reloads the autofill item, bypassing cached data. Null means nothing changed: no item, or
     * the same primary key with a last update that is not after the old one. Errors are logged and
     * give null.
     */
    private DatasourceItem loadDataSourceChanges(DatasourceItem oldItem) {
        DatasourceItem autoFillItem;
        try {
            AutoFiller autoFiller = new AutoFiller(type);
            autoFillItem = autoFiller.forceUpdateData(true).getAutoFillItem(control, formValue);
            if(autoFillItem==null ||
                    oldItem!=null &&
                            autoFillItem.getPrimaryKey().equals(oldItem.getPrimaryKey()) &&
                            !autoFillItem.getSnappiiLastUpdate().after(oldItem.getSnappiiLastUpdate()))
                return null;
            // A new item keeps the parent of the old one so parent-based lookups still work.
            if(oldItem!=null)
                autoFillItem.setParentItem(oldItem.getParentItem());
        }
        catch (Exception ex){
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
        return autoFillItem;
    }

    private void notifyDownloadFinished(boolean success) {
        if (downloadStateChangedListener != null) {
            downloadStateChangedListener.downloadFinished(success);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public State getState() {
        saveFormState();
        State result = new State();
        result.hasUserInput = hasUserInput();
        result.formBehaviourConfig = getBehaviourConfig();
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof HasSerializableState) {
                result.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
            }
        }
        return result;
    }

    /**
     * Writes page and scroll state into the form value's bundle and stores the bundle back on the
     * value.
     */
    public void saveFormState() {
        StateBundle state = formValue.getStateBundle();
        saveState(state);
        formValue.setStateBundle(state);
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        int currentPageNumber = viewPager.getCurrentPage();
        stateBundle.setCurrentPage(controlId, currentPageNumber);
        stateBundle.setHasUserInput(controlId, hasUserInput());
        View currentPage = viewPager.getPageView(currentPageNumber);
        if (currentPage instanceof ScrollView) {
            int scrollY = currentPage.getScrollY();
            Log.d(TAG, "saveState scrollY: " + scrollY);
            stateBundle.setScrollY(controlId, scrollY);
        }

        List<SView> pageViews = pagerAdapter.getViewsOnPage(currentPageNumber);

        for (SView view : pageViews) {
            if (view instanceof CanSaveState) {
                ((CanSaveState) view).saveState(stateBundle);
            } else if (view instanceof PdfViewer) {
                formValue.addControlValue(view.getValue());
            }
        }

        // Lazy views on the page also write their input into formValue; the callback only logs.
        LazyViewsProcessor.process(pagerAdapter.getViewsOnPage(currentPageNumber), formValue, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Form saveState. LazyViews processing finished");
            }
        });
    }

    @Override
    public void restoreState(final StateBundle stateBundle) {
        Log.d(TAG, "logging restoreState " +this);
        if (stateBundle != null && !stateBundle.isEmpty()) {

            viewPager.setCurrentPage(stateBundle.getCurrentPage(controlId));
            hasUserInput = stateBundle.getHasUserInput(controlId);
            Runnable restoreStateRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run " + this);
                    final int scrollY = stateBundle.getScrollY(controlId);
                    // If the pager is on a different page from the saved one when the work runs,
                    // nothing is restored.
                    if (stateBundle.getCurrentPage(controlId) != viewPager.getCurrentPage()) {
                        return;
                    }


                    // The scroll is applied now and again on the next pass, since the content can
                    // still be laying out. Resetting the saved offset to 0 keeps a later restore
                    // from jumping back.
                    if (scrollY > 0) {
                        final View page = viewPager.getPageView(viewPager.getCurrentPage());
                        if (page != null) {
                            if (page instanceof ScrollView) {
                                Log.d(TAG, "Scroll to " + String.valueOf(scrollY));
                                page.scrollTo(0, scrollY);
                                FormView.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        page.scrollTo(0, scrollY);
                                    }
                                });
                            }
                            stateBundle.setScrollY(controlId, 0);
                            formValue.setStateBundle(stateBundle);
                        }
                    }

                    List<SView> pageViews = pagerAdapter.getViewsOnPage(stateBundle.getCurrentPage(controlId));
                    for (SView view : pageViews) {
                        // Nested forms restore their own bundle, so they are skipped here.
                        if (view instanceof CanSaveState && !(view instanceof FormView)) {
                            ((CanSaveState) view).restoreState(stateBundle);
                        }
                    }
                }
            };
            afterPageCreated.add(restoreStateRunnable);
        } else {
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    View page = viewPager.getPageView(viewPager.getCurrentPage());
                    if (page != null && page instanceof ScrollView) {
                        page.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            final State typedState = (State) state;
            hasUserInput = typedState.hasUserInput;
            final HashMap<String, Serializable> nestedViewState = typedState.nestedViewState;
            behaviourConfig = typedState.formBehaviourConfig;
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    for (SView view : pagerAdapter.getVisibleViews()) {
                        if (view instanceof HasSerializableState && nestedViewState.containsKey(view.getControlId())) {
                            ((HasSerializableState)view).loadState(nestedViewState.get(view.getControlId()));
                        }
                    }
                    nestedViewState.clear();
                }
            });
        }
    }

    /**
     * Sets the value on every visible view with the same control id.
     */
    private void setViewValue(SValue value) {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (value.getControlId().equals(view.getControlId())) {
                view.setValue(value);
            }
        }
    }

    /**
     * Applies a child form's result by navigation action: table rows, table selection or an edited
     * PDF. Any changed values go to the formulas and mark user input.
     */
    public void onFormResult(FormResult formResult) {
        FormManager.NavigationAction returnedAction = formResult.resultNavigationAction;

        SFormValue resultValue = formResult.resultValue;

        List<SValue> updatedValues = new ArrayList<SValue>();

        if (returnedAction == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM
                || returnedAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM) {
            if (formResult.tableId != null && formResult.position != null) {
                String tableId = formResult.tableId;
                int position = formResult.position;
                STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableId);
                if (tableValue != null) {
                    // Position -1 appends the returned row; any other position replaces that row.
                    if (position == -1) {
                        tableValue.add(formResult.resultValue);
                    } else {
                        tableValue.set(position, formResult.resultValue);
                    }
                    updatedValues.add(tableValue);
                }
            } else {
                Log.e(TAG, "Empty arguments from table");
            }
        } else if (formResult.resultNavigationAction == FormManager.NavigationAction.ENTER_TABLE_SELECTION) {
            // Selection results must hold exactly one table-selection value, otherwise the result
            // is only logged.
            if (resultValue.getValues().size() == 1 && resultValue.getValues().get(0) instanceof STableSelectionValue) {
                STableSelectionValue tsValue = (STableSelectionValue) resultValue.getValues().get(0);
                TableSelectionControl tsControl = (TableSelectionControl) SnappiiApplication.getConfig().getControlById(tsValue.getControlId());
                List<SFormValue> rows = tsValue.getRows();
                // Data mapping copies fields from the single selected row into this form; with
                // zero or several rows nothing is copied.
                if (tsControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                    if (rows.size() == 1) {
                        SFormValue valueForFill = rows.get(0);
                        for (SValue sValue : valueForFill.getValues()) {
                            formValue.addControlValue(sValue);
                            updatedValues.add(sValue);
                        }
                    }
                } else {
                    // Otherwise rows added by an earlier selection are removed, and each selected
                    // row is laid over a row of empty input values.
                    String tableId = tsControl.getTableInputId();
                    STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableId);
                    if (tableValue != null) {
                        AbstractTableInput tableInput = (AbstractTableInput) SnappiiApplication.getConfig().getControlById(tableId);
                        tableValue.clearRowsFromTableSelection();
                        List<Integer> checkedHashCodes = tsValue.getItemsHashCodes();
                        SFormValue emptyTableRow = new SFormValue(tableId);
                        for (Control tableControl : tableInput.getControls()) {
                            if (tableControl instanceof FormInput) {
                                SValue emptyValue = SValueFactory.createControlValue(tableControl, null);
                                emptyTableRow.addControlValue(emptyValue);
                            }
                        }
                        for (int i = 0; i < rows.size(); i++) {
                            SFormValue row = emptyTableRow.clone(tableId);
                            for (SValue sValue : rows.get(i).getValues()) {
                                row.addControlValue(sValue);
                            }

                            DatasourceItem rowItem = rows.get(i).getDatasourceItem();
                            if (rowItem != null) {
                                // The datasource item is copied before it is pointed at the
                                // table's datasource, so the selection's own item is unchanged.
                                row.setDatasourceItem(rowItem.copy());
                                row.getDatasourceItem().setDataSourceId(tableInput.getDataSourceId());
                            }
                            // Each row is paired with the hash code at the same index, then all
                            // rows are recalculated against the table's formulas.
                            tableValue.addRowFromTableSelection(row, checkedHashCodes.get(i));
                        }
                        TableUtils.fullRecalculateTableRows(tableValue, tableInput);
                        updatedValues.add(tableValue);
                    } else {
                        Log.e(TAG, "cannot find table value for table selection");
                    }
                }
            } else {
                Log.e(TAG, "Invalid value for table selectiobn result");
            }
        } else if (returnedAction == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
            // The edited PDF is stored under the document input's id, shown in the view and
            // counted as user input.
            if (formResult.parentControlId != null && !StringUtils.isEmpty(formResult.parentControlId)) {
                String documentInputControlId = formResult.parentControlId;
                if (StringUtils.isNotEmpty(documentInputControlId)) {
                    SPdfFormValue returnedValue = (SPdfFormValue) resultValue.getValues().get(0);
                    formValue.addControlValue(returnedValue.clone(documentInputControlId));
                    setViewValue(returnedValue);
                    onUserInput();
                    updatedValues.add(returnedValue);
                }
            } else {
                Log.e(TAG, "Empty arguments from pdf editor");
            }
        }

        if (!updatedValues.isEmpty()) {
            formulasManager.onValuesUpdated(updatedValues);
            onUserInput();
        }
    }

    /**
     * Applies the parent-supplied behaviour: drafts load at once, while refresh, default formulas,
     * result handling and the initial snapshot wait for the page.
     */
    public void performBehaviour() {
        if (behaviourConfig != null) {
            if (behaviourConfig.needLoad) {
                loadFormDataFromDatabase();
            }
            if (behaviourConfig.needRefresh) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {

                        refreshViews(manualRefreshedControlIds);
                    }
                });
            }
            if (behaviourConfig.needRefreshManualControls) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(manualRefreshedControlIds);
                    }
                });
            }
            if (behaviourConfig.needCalcDefault) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        defaultValueFormulasManager.recalculateAll();
                    }
                });
            }

            if (behaviourConfig.needProcessResult) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        // After a result is applied, radio groups and visible views are synced
                        // from the model.
                        onFormResult(behaviourConfig.formResult);
                        radioInputManager.updateValues();
                        updateViews();
                    }
                });
            }

            if (behaviourConfig.needSaveInitialState) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        saveInitialState();
                    }
                });
            }
        }
    }


    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }


    /**
     * Serializable snapshot used by getState and loadState; nested views' states are keyed by
     * control id.
     */
    public static class State implements Serializable {
        public boolean hasUserInput = false;
        public HashMap<String, Serializable> nestedViewState = new HashMap<String, Serializable>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }

    /**
     * Collects input controls from every page, including pages not yet built.
     */
    private List<FormInput> getAllFormInputs() {
        List<FormInput> allFormInputs = new ArrayList<FormInput>();
        for (List<Control> page : pages) {
            for (Control button : page) {
                if (button instanceof FormInput) {
                    allFormInputs.add((FormInput) button);
                }
            }
        }
        return allFormInputs;
    }

    /**
     * Copies only input and PDF values from the stored draft into the given value, matching the
     * draft written by storeFormDataToDatabase; no record means no change.
     */
    private void loadFormDataFromDatabase(Control control, SFormValue formValue) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            String formId = control.getControlId();
            String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);

            SaveFormValueRecord record = helper.selectOne(formId, datasourceItemPrimaryKey);
            if (record != null) {
                for (SValue value : record.getFormValue().getValues()) {
                    Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
                    if (button instanceof FormInput || button instanceof PdfFormControl) {
                        formValue.addControlValue(value);
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * The draft key is the datasource item's primary key, or its parent's when that key is empty;
     * with no item it is an empty string.
     */
    private String getDatasourceItemKeyForDatabase(SFormValue formValue) {
        String result = "";
        if (formValue.getDatasourceItem() != null) {
            result = formValue.getDatasourceItem().getPrimaryKey();

            if (StringUtils.isEmpty(result)) {
                DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
                if (parentItem != null) {
                    result = parentItem.getPrimaryKey();
                }
            }
        }
        return result;
    }

    /**
     * Turns recalculation on while results are delivered and then restores the old setting; nested
     * forms handle the results themselves.
     */
    private void applyActivityResults(Collection<SBundle> values) {
        boolean oldNeedRecalculate = wantReceive();
        setNeedRecalculate(true);
        Log.d(TAG, "logging sendActivityResults()");
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            if (view instanceof FormView) {
                final FormView nestedForm = (FormView) view;
                nestedForm.sendActivityResults(values);
            } else {
                for (SBundle bundle : values) {
                    if (view instanceof WaitActivityResult) {
                        WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                        prepareWaitActivity(waitActivityResult);
                        waitActivityResult.onActivityResult(bundle);
                    }
                }
            }
        }
        setNeedRecalculate(oldNeedRecalculate);
    }

    /**
     * Contact-selection listeners of custom buttons get the visible views so they can fill in
     * fields.
     */
    private void prepareWaitActivity(WaitActivityResult waitActivityResult) {
        WaitActivityResult activityResult = null;
        if (waitActivityResult instanceof SCustomButtonView) {
            activityResult = ((SCustomButtonView)waitActivityResult).getWaitActivityResult();
        }
        if (activityResult != null) {
            if (activityResult instanceof SelectContactListener) {
                SelectContactListener listener = (SelectContactListener)activityResult;
                listener.setViews(pagerAdapter.getVisibleViews());
            }
        }
    }

    /**
     * Validates every input on every page against formValue.
     */
    public ValidationResult formValidate() {
        final FormValidator formValidator = new FormValidator();
        return formValidator.validateForm(getAllFormInputs(), formValue);
    }

    /**
     * With a message, the user confirms a dialog before the form jumps to the control or page;
     * without one, the jump is posted at once.
     */
    private void showValidationError(final ValidationResult validationResult) {
        if (validationResult.getStatus() != 0) {

            final Runnable navigateToMistake = new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(validationResult.getControlId())) {
                        navigateToControl(validationResult.getControlId());
                    } else {
                        viewPager.setCurrentPage(validationResult.getPage());
                    }
                }
            };

            if (validationResult.getMessage() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String message = Utils.getLocalString(validationResult.getMessage());
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                navigateToMistake.run();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                FormView.this.post(navigateToMistake);
            }
        }
    }

    /**
     * Replaces each input's value with an empty, non-default one, so default formulas fill it
     * again; inputs without a value type are skipped.
     */
    private void createEmptyValues(List<FormInput> formInputs) {
        for (FormInput input : formInputs) {
            SValue controlValue = SValueFactory.createControlValue(input, null);
            if (controlValue != null) {
                controlValue.setEmpty(true);
                controlValue.setDefault(false);
                formValue.addControlValue(controlValue);
            }
        }
    }

    /**
     * True only while offline for UniversalForms with a login or sign-up submit action; online it
     * is always false.
     */
    private boolean isLoginOrSignUpAction(Control control) {
        boolean result = false;
        if (!Utils.isConnected() && control instanceof UniversalForm) {
            for (FormAction action : ((UniversalForm) control).getActions()) {
                if ("submitLogin".equals(action.getActionType())
                        || "submitSignUp".equals(action.getActionType())) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * After a successful submit, clears the draft and picks one follow-up: close first, then
     * reset, then clear, returning to page 0 for reset and clear.
     */
    private void doAfterFormSubmit() {

        hasUserInput = false;
        saveInputHistory();
        resetSavedData();

        boolean needClear = false;
        boolean needReset = false;
        boolean needClose = false;
        // Table inputs close by default, but a UniversalForm or PDF form's after-submit setting
        // overrides this.
        if (control instanceof TableInput) {
            needClose = true;
        }
        if (control instanceof UniversalForm || PdfFormControl.isPdfFormControl(control)) {
            final UniversalForm formControl;
            if (control instanceof UniversalForm) {
                formControl = (UniversalForm) control;
            } else {
                formControl = PdfFormControl.getPdfControl(control);
            }
            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR) {
                needClear = true;
            } else {
                needClear = false;
            }

            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET) {
                needReset = true;
            } else {
                needReset = false;
            }


            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
                needClose = true;
            } else {
                needClose = false;
            }
        }


        if (needClose) {
            // PDF forms pop with false and other forms with true.
            goBack(!PdfFormControl.isPdfFormControl(control));
        } else if (needReset) {
            reset(false);
        } else if (needClear) {
            formClear(false);
        }
        if (needReset || needClear) {
            viewPager.setCurrentPage(0);
        }
    }


    /**
     * Adds non-blank values of inputs with history enabled to their input history.
     */
    private void saveInputHistory() {
        for (FormInput formInput : getAllFormInputs()) {
            if (formInput.isSaveInputHistory()) {
                SValue value = formValue.getValueByControlId(formInput.getControlId());
                if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                    InputHistoryManager.addToHistory(formInput.getControlId(), value.getTextValue());
                }
            }
        }
    }

    /**
     * Counts free submissions per period in preferences. With a limit of 3 and a count of 2, the
     * count becomes 3, the used-up event is sent and true is returned; the next call returns true
     * only with a subscription.
     */
    private boolean checkFreeFormSubmissionLimit(Control currentControl) {
        if (currentControl instanceof LoginControl) {
            return true; //always allow submission of LoginControl
        }

        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig == null || purchaseConfig.getMaxFreeSubmissions() == null) {
            return true;  //no submission limit configured
        }

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        int formSubmissionCount = preferenceManager.getFormSubmissionCount();

        Date startPeriodDate = preferenceManager.getFormSubmissionStartPeriod();

        String freeSubmissionRate = purchaseConfig.getFreeSubmissionRate();

        Calendar now = Calendar.getInstance();
        // The first call starts a period at now with count 0. "Month" and "Day" restart it once a
        // month or a day has passed, "Ever" never restarts, and any other rate leaves the end at
        // the start.
        if (startPeriodDate == null) {
            preferenceManager.setFormSubmissionStartPeriod(now.getTime());
            formSubmissionCount = 0;
            preferenceManager.setFormSubmissionCount(formSubmissionCount);
        } else if (!"Ever".equals(freeSubmissionRate)) {
            Calendar end = Calendar.getInstance();
            end.setTime(startPeriodDate);
            if ("Month".equals(freeSubmissionRate)) {
                end.add(Calendar.MONTH, 1);
            } else if ("Day".equals(freeSubmissionRate)) {
                end.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (end.before(now)) {
                preferenceManager.setFormSubmissionStartPeriod(now.getTime());
                formSubmissionCount = 0;
                preferenceManager.setFormSubmissionCount(formSubmissionCount);
            }
        }

        int maxFreeSubmissions = purchaseConfig.getMaxFreeSubmissions();
        if (formSubmissionCount < maxFreeSubmissions) {
            preferenceManager.setFormSubmissionCount(++formSubmissionCount);
            if (formSubmissionCount == maxFreeSubmissions) {
                UserActivitySender.sendFreeSubmissionsUsed(maxFreeSubmissions);
            }
            return true;
        } else {
            return PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isYearSubscriptionPurchased();
        }
    }

    /**
     * Asks the app, over the event bus, to offer a subscription for this form.
     */
    private void showSubscriptionDialog() {
        EventBus.getDefault().post(new BusMessages.NeedSubscription(getControlId()));
    }

    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }


    public interface OnChangeTitleListener {
        void onChangeTitle();
    }

    public interface NeedLoginListener {
        void needLogin();
    }

    /**
     * DEFAULT is a plain form; the other two change saving, value creation and which actions
     * formSave runs.
     */
    public enum Type {
        DEFAULT,
        ADVANCED_LIST_CUSTOM_FORM,
        ADVANCED_LIST_DETAIL_VIEW
    }

    /**
     * Children pause first, then datasource updates stop until onResume registers again.
     */
    @Override
    public void onPause() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) view).onPause();
            }
        }
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
    }

    @Override
    public void onResume() {
        final Runnable resumeProc = new Runnable() {
            @Override
            public void run() {
                for (SView view : pagerAdapter.getVisibleViews()) {
                    if (view instanceof ActivityLifecycleListener) {
                        ((ActivityLifecycleListener)view).onResume();
                    }
                }
            }
        };
        if (control!=null)
            initInvalidateWhenDataSourceChanged();
        if (pageCreated) {
            resumeProc.run();
        } else {
            afterPageCreated.add(resumeProc);
        }
    }


    @Override
    public void onDataSourceInvalidated(int dataSourceId, final DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        post(new Runnable() {
            @Override
            public void run() {
                reset(false);
            }
        });
    }


    /**
     * Finds the page that holds the control, defaulting to page 0; the inner break leaves only
     * that page's loop, so the last matching page wins.
     */
    public void navigateToControl(final String controlIdToOpen) {
        int pageNum = 0;
        for (int i=0; i<pages.size(); i++) {
            List<Control> pageControls = pages.get(i);
            for (Control control : pageControls) {
                if (control.getControlId().equals(controlIdToOpen)) {
                    pageNum = i;
                    break;
                }
            }
        }

        final int finalPageNum = pageNum;
        // Scrolls that page to the control's top edge after layout, smoothly for ScrollView pages.
        final Runnable navigateToView = new Runnable() {
            @Override
            public void run() {
                List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(finalPageNum);
                for (final SView sView : viewsOnPage) {
                    if (sView.getControlId().equals(controlIdToOpen)) {
                        final View pageView = viewPager.getPageView(finalPageNum);
                        pageView.post(new Runnable() {
                            @Override
                            public void run() {
                                int top = ((View) sView).getTop();
                                int left = 0;
                                if (pageView instanceof ScrollView) {
                                    ((ScrollView) pageView).smoothScrollTo(left, top);
                                } else {
                                    pageView.scrollTo(left, top);
                                }
                            }
                        });
                    }
                }
            }
        };

        List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
        // An empty page is not built yet, so the scroll waits for onPageCreated; the page is
        // switched afterwards if needed.
        if (viewsOnPage.isEmpty()) {
            afterPageCreated.add(navigateToView);
        } else {
            navigateToView.run();
        }
        if (viewPager.getCurrentPage() != pageNum) {
            viewPager.setCurrentPage(pageNum);
        }
    }

    /**
     * Returns the first visible view with the id, or null when none is visible.
     */
    private SView findViewByControlId(final String controlId) {
        Optional<SView> viewOptional = FluentIterable.from(pagerAdapter.getVisibleViews()).firstMatch(new Predicate<SView>() {
            @Override
            public boolean apply(SView input) {
                return input != null && controlId.equals(input.getControlId());
            }
        });
        return viewOptional.isPresent() ? viewOptional.get() : null;
    }

    @Override
    public void onDestroyFragmentView() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof FragmentLifecycleListener) {
                ((FragmentLifecycleListener) view).onDestroyFragmentView();
            }
        }
    }

    @Override
    public void onDestroyFragment() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof FragmentLifecycleListener && !(view instanceof FormView)) {
                ((FragmentLifecycleListener) view).onDestroyFragment();
            }
        }
        destroy();
    }
}
