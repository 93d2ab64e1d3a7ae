/*
 * A fragment that hosts one FormView, built from the app config for the control that the arguments
 * or the form manager name. onCreate reads the navigation arguments ("action_from", "action_to",
 * "navigationDirection", "ControlId", "start_arguments", "formResult"), sets the value's mode and
 * gathers flags into a FormBehaviourConfig. On a fresh start it runs that behaviour; after
 * recreation it restores the form's saved state instead. The lifecycle callbacks pass through to
 * the form view and the ads layer, and the options menu is rebuilt from custom items (group 1000)
 * and standard items (group 100). A local REFRESH_ACTION broadcast refreshes the form, and a
 * submit-after-login flag on the application carries a pending submit across the login form.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.DownloadStateChangedListener;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormBehaviourConfig;
import com.solrafen.snappii.ui.view.form.FormResult;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * formView stays null when no config was available in onCreate, which is why several lifecycle
 * callbacks check it before use.
 */
public class FormFragment extends Fragment implements DownloadStateChangedListener, LoginListener, AppMenuProvider, FormView.NeedLoginListener, FormView.OnChangeTitleListener {
    private static final String TAG = FormFragment.class.getSimpleName();
    /**
     * Bundle key for the form's serializable state, written in onSaveInstanceState and read back
     * in onCreate when the fragment is recreated.
     */
    public static final String FORM_VIEW_STATE_KEY = FormView.class.getSimpleName() + "_state";
    /**
     * Action of the local broadcast that makes RefreshReceiver call formView.refresh().
     */
    public static final String REFRESH_ACTION = FormFragment.class.getCanonicalName() + ".REFRESH";
    private RefreshReceiver refreshReceiver;

    private FormView formView = null;

    private boolean showFormSaveMessage = true;

    /**
     * Custom items kept across menu rebuilds; they change only through addCustomMenuItems and
     * clearAllCustomMenuItems.
     */
    private List<CustomMenuItem> customMenuItems = new ArrayList<CustomMenuItem>();
    /**
     * Maps each generated custom menu item id to its action; fillCustomMenuItems clears and
     * refills it on every rebuild, so the ids are only valid for the current menu.
     */
    private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<Integer, Runnable>();

    /**
     * Everything below is skipped when the config is null, so the fragment then has no form view
     * and shows only the bare layout.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            FormManager.NavigationAction navigationActionFrom = (FormManager.NavigationAction) getArguments().get("action_from");
            FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) getArguments().get("action_to");

            int navigationDirection = getArguments().getInt("navigationDirection");
            SFormValue formValue;
            // An explicit "ControlId" argument starts a fresh value for that control; otherwise
            // the form manager's current value is reused, keeping whatever it already holds.
            if (getArguments().containsKey("ControlId")) {
                formValue = new SFormValue(getArguments().getString("ControlId"));
            } else {
                formValue = SnappiiApplication.getFormManager().getCurrentValue();
            }
            Control control = config.getControlById(formValue.getControlId());
            // The data source action's submission type picks the mode: UPDATE gives 2 and ADD
            // gives 1, and other types leave the mode untouched. The whole step is skipped when
            // the target is ADVANCED_CONTROL_ADD_OR_EDIT, so the incoming value's mode is kept
            // there.
            if (navigationActionTo != FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && control instanceof UniversalForm) {
                UniversalForm formControl = (UniversalForm) control;
                FormAction dsAction = formControl.getDataSourceAction();
                if (dsAction != null) {
                    switch (dsAction.getSubmissionType()) {
                        case UPDATE:
                            formValue.setMode(2);
                            break;
                        case ADD:
                            formValue.setMode(1);
                            break;
                    }
                }
            }

            // Every flag starts true only on a first creation; when saved state exists they all
            // start false and the form is restored from that state instead.
            boolean needRefresh = savedInstanceState == null;
            boolean needLoadSavedData = savedInstanceState == null;
            boolean needRefreshManualControls = savedInstanceState == null;
            boolean needCalcDefault = savedInstanceState == null;
            boolean needSaveInitialState = savedInstanceState == null;
            boolean needSaveByBack = savedInstanceState == null;

            // Since && binds tighter than ||, this is fresh && ((direction == -1 && from ==
            // DEFAULT) || from == ADVANCED_CONTROL_ENTER_DETAIL_VIEW). For example, a fresh start
            // with direction 1 from ENTER_DETAIL_VIEW still refreshes.
            needRefresh &= navigationDirection == -1 && navigationActionFrom == FormManager.NavigationAction.DEFAULT || navigationActionFrom == FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW;

            // Manual controls are refreshed only when the navigation direction is -1.
            needRefreshManualControls &= navigationDirection == -1;

            // Saved data is loaded when the direction is not -1 or the user came by a navigation
            // button, and never when the target is FROM_EXTERNAL_APP. For example, direction -1
            // from DEFAULT gives false.
            needLoadSavedData &= navigationDirection != -1 || navigationActionFrom == FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK;
            needLoadSavedData &= !(navigationActionTo == FormManager.NavigationAction.FROM_EXTERNAL_APP);

            // Defaults are not calculated when an advanced list record is opened for editing in
            // mode 2, so the values already in the record are not overwritten.
            needCalcDefault &= !(navigationActionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && formValue.getMode() == 2);

            // Initial state is saved only for ENTER_TABLE_EDIT_FORM, and saving on back only for
            // DOCUMENT_UPLOAD_PDF_EDIT.
            needSaveInitialState &= navigationActionTo == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM;

            needSaveByBack &= navigationActionTo == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT;

            FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
            formBehaviourConfig.needLoad = needLoadSavedData;
            formBehaviourConfig.needRefresh = needRefresh;
            formBehaviourConfig.needRefreshManualControls = needRefreshManualControls;
            formBehaviourConfig.needCalcDefault = needCalcDefault;
            formBehaviourConfig.needSaveInitialState = needSaveInitialState;
            formBehaviourConfig.needSaveByBack = needSaveByBack;

            // The view is built for the control looked up by the value's control id, so it matches
            // the control whose mode was set above.
            formView = FormView.createView(getActivity(), config.getControlById(formValue.getControlId()));

            // "start_arguments" is optional; only its "parentControlId" entry is used here.
            if (getArguments().containsKey("start_arguments")) {
                Bundle additionalArgs = getArguments().getBundle("start_arguments");
                if (additionalArgs.containsKey("parentControlId")) {
                    String parentControlId = additionalArgs.getString("parentControlId");
                    formView.setParentControlId(parentControlId);
                }
            }

            formView.setNeedLoginListener(this);
            formView.setChangeTitleListener(this);
            formView.setAppMenuProvider(this);

            // Only the two advanced control targets change the view type; a null target and every
            // other target keep DEFAULT.
            FormView.Type formViewType = FormView.Type.DEFAULT;
            if (navigationActionTo != null) {
                switch (navigationActionTo) {
                    case ADVANCED_CONTROL_ADD_OR_EDIT:
                        formViewType = FormView.Type.ADVANCED_LIST_CUSTOM_FORM;
                        break;
                    case ADVANCED_CONTROL_ENTER_DETAIL_VIEW:
                        formViewType = FormView.Type.ADVANCED_LIST_DETAIL_VIEW;
                        break;
                    default:
                        break;
                }
            }
            // The type is set before the value, and both are set before state is loaded or
            // behaviour is run.
            formView.setType(formViewType);
            formView.setValue(formValue);

            // The restore path neither sets a behaviour config nor calls performBehaviour, so none
            // of the flags above take effect after recreation.
            if (savedInstanceState != null) {
                Serializable formState = savedInstanceState.getSerializable(FORM_VIEW_STATE_KEY);
                formView.loadState(formState);
            } else {
                // "formResult" carries a value returned from another form. It is wrapped with the
                // action the user came from, plus the table id, row position and parent control
                // taken from the returned start arguments.
                if (getArguments().containsKey("formResult")) {
                    SFormValue resultValue = (SFormValue) getArguments().getSerializable("formResult");
                    Bundle returnedStartArguments = getArguments().getBundle("returned_start_arguments");
                    FormResult formResult = new FormResult(resultValue, navigationActionFrom);
                    // When "returned_start_arguments" is absent, tableId, position and
                    // parentControlId keep the defaults FormResult gives them.
                    if (returnedStartArguments != null) {
                        if (returnedStartArguments.containsKey("table_id")) {
                            formResult.tableId = returnedStartArguments.getString("table_id");
                        }
                        if (returnedStartArguments.containsKey("position")) {
                            formResult.position = returnedStartArguments.getInt("position");
                        } else {
                            // -1 marks that no row position was returned.
                            formResult.position = -1;
                        }
                        if (returnedStartArguments.containsKey("parentControlId")) {
                            formResult.parentControlId = returnedStartArguments.getString("parentControlId");
                        }
                    }
                    formBehaviourConfig.needProcessResult(formResult);
                }
                formView.setBehaviourConfig(formBehaviourConfig);
                formView.performBehaviour();
            }
            setHasOptionsMenu(true);
            // Hides the keyboard using the focused child when there is one, and the form view
            // itself otherwise.
            View view = formView.getFocusedChild() != null ? formView.getFocusedChild() : formView;
            Utils.hideKeyboard(getActivity(), view);
        }
    }

    /**
     * Reads the finished results from the shared bus, then clears them; it runs from onResume
     * through sendActivityResults.
     */
    private Collection<SBundle> getActivityResults() {
        Map<Integer, SBundle> activityForRequestData = ActivityResultBus.getInstance().getFinishedResults();
        ActivityResultBus.getInstance().clearFinishedResults();
        return activityForRequestData.values();
    }

    /**
     * The back arrow is shown only when the current tab's stack holds more than one form.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SnappiiApplication.getConfig() != null) {
            int currentTabSize = SnappiiApplication.getFormManager().getCurrentTabSize();
            prepareActionBar(currentTabSize > 1 ? true : false);
            applyHeaderStyle();
            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
            // Both flags are set to true by the login flow that needLogin starts. They are reset
            // to null before submitting, so the pending submit runs once.
            if (Boolean.TRUE.equals(snappiiApplication.getSubmitAfterLogin()) &&
                    Boolean.TRUE.equals(snappiiApplication.getLoginSuccess())) {

                snappiiApplication.setSubmitAfterLogin(null);
                snappiiApplication.setLoginSuccess(null);
                formView.formSubmit();
            }
            // Registered here and unregistered in onDestroy.
            refreshReceiver = new RefreshReceiver();
            LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).registerReceiver(
                    refreshReceiver, new IntentFilter(REFRESH_ACTION));
        }
    }

    /**
     * The title falls back to the app name when the form title is null or empty. The presenter
     * then applies the navigation state and the title to the activity.
     */
    protected void prepareActionBar(boolean showBack) {
        final Config config = SnappiiApplication.getConfig();
        String titleText = formView.getTitle();
        if (StringUtils.isEmpty(titleText) && config != null) {
            titleText = config.getAppName();
        }

        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance().getAppModule().getActionBarPresenter();
        actionBarPresenter.applyNavigation(getActivity(), SnappiiApplication.getFormManager());
        actionBarPresenter.setTitle(getActivity(), titleText);
    }

    /**
     * Finds the platform action bar title view by its resource name and applies the app typeface.
     * Any failure, such as the lookup finding no view and the call throwing on null, is logged and
     * ignored.
     */
    private void applyHeaderStyle() {
        try {
            final int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            final TextView title = (TextView) getActivity().getWindow().findViewById(actionBarTitle);

            title.setTypeface(StylingUtils.getAppTypeFace());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Pending activity results are passed to the form before its own onResume, so it resumes with
     * them already applied.
     */
    public void onResume() {
        if (formView != null) {
            sendActivityResults();
            formView.onResume();
        }
        SAds.resume();
        super.onResume();
    }

    public void sendActivityResults() {
        formView.sendActivityResults(getActivityResults());
    }

    /**
     * Inflates the base layout and puts the form view built in onCreate in place of the
     * "form_view" placeholder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.base_fragment, container, false);
        if (formView != null) {
            View formViewLayout = view.findViewById(R.id.form_view);
            ViewUtils.replaceView(formViewLayout, formView);
        }

        FormManager.NavigationAction actionTo = (FormManager.NavigationAction) getArguments().get("action_to");
        // Ads are shown only for these navigation targets; other targets, such as returning from
        // an external app, skip them.
        if (actionTo == FormManager.NavigationAction.DEFAULT ||
                actionTo == FormManager.NavigationAction.CHANGE_TAB ||
                actionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT ||
                actionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW ||
                actionTo == FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK) {
            showAd(view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        if (formView != null) {
            formView.onDestroyFragmentView();
        }
        super.onDestroyView();
    }

    public void onPause() {
        if (formView != null) {
            formView.onPause();
        }
        SAds.pause();
        super.onPause();
    }

    /**
     * The form state is saved before the form view is told the fragment is going away.
     */
    public void onDestroy() {
        if (formView != null) {
            formView.saveFormState();
            formView.onDestroyFragment();
        }
        SAds.destroy();
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext())
                .unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Stores the form state under FORM_VIEW_STATE_KEY, and onCreate restores it on recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (formView != null) {
            outState.putSerializable(FORM_VIEW_STATE_KEY, formView.getState());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Nothing is shown once ad removal is purchased. The interstitial needs a positive random
     * bound and an application counter at or above it; for example, with bound 5 and count 5 it is
     * shown and the counter goes back to 0. A fixed banner goes to the bottom slot only for
     * position "bottom", and to the top slot for anything else, null included.
     */
    private void showAd(View view) {
        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();

        Config config = SnappiiApplication.getConfig();
        if (config != null && !PurchaseHelper.isAdRemovePurchased()) {
            InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
            if (interstitialAdSettings != null && interstitialAdSettings.getRandomBound() > 0) {
                int adBoundsCount = snappiiApplication.getAdBoundsCount();
                if (adBoundsCount >= interstitialAdSettings.getRandomBound()) {
                    SAds.showInterstitial(getActivity(), interstitialAdSettings.getAdUnitId());
                    Log.d(TAG, "Ad show: " + adBoundsCount + " : " + formView.getControl().toString());
                    snappiiApplication.setAdBoundsCount(0);
                }
            }
            AdSettings adSettings = formView.getControl().getAdSettings();
            if (adSettings != null && adSettings.isShowFixedBannerAd()) {
                LinearLayout layout;
                if ("bottom".equals(adSettings.getFixedPosition())) {
                    layout = (LinearLayout) view.findViewById(R.id.ad_bottom);
                } else {
                    layout = (LinearLayout) view.findViewById(R.id.ad_top);
                }
                SAds.showBanner(layout, adSettings.getAdUnitId());
            }
        }
    }

    /**
     * Home goes back. Group 1000 runs the custom action mapped to the id and counts as handled
     * even when no action matches, as with a submenu holder. Group 100 maps 101 to submit, 102 to
     * clear, 103 to save and 104 to reset; any other id falls through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean result = null;
        if (item.getItemId() == android.R.id.home) {
            formView.goBack(false);
            result = true;
        } else if (item.getGroupId() == 1000) {
            Runnable action = customMenuItemsActions.get(item.getItemId());
            if (action != null) {
                action.run();
            }
            result = true;
        } else if (item.getGroupId() == 100) {
            switch (item.getItemId()) {
                case 101:
                    formView.formSubmit();
                    result = true;
                    break;
                // Clear and reset also drop the saved data, so it is not loaded back into the form
                // later.
                case 102:
                    formView.formClear(true);
                    formView.resetSavedData();
                    result = true;
                    break;
                case 103:
                    formView.formSave();
                    result = true;
                    break;
                case 104:
                    formView.reset(true);
                    formView.resetSavedData();
                    result = true;
                    break;
            }
        }
        if (result == null) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Runs each time the menu is prepared, so calls to invalidateOptionsMenu elsewhere rebuild
     * both groups from the current state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        fillCustomMenuItems(menu);
        fillStandardMenuItems(menu);
    }

    /**
     * Old group 1000 items and their actions are dropped first, then ids are drawn from a sequence
     * seeded with 1001. A submenu holder takes an id but gets no action, and each child gets its
     * own id and action; children are added to the holder's submenu in group 1000.
     */
    private void fillCustomMenuItems(Menu menu) {
        customMenuItemsActions.clear();
        Utils.Sequence sequence = new Utils.Sequence(1001);
        menu.removeGroup(1000); // remove all old items
        for (CustomMenuItem customItem : customMenuItems) {
            if (customItem.subMenu.isEmpty()) {
                int index = sequence.next();
                createMenuOption(menu, 1000, index, customItem.title, customItem.icon);
                customMenuItemsActions.put(index, customItem.action);
            } else {
                // The holder is added in group 1000 under the sequence id passed in.
                MenuItem subMenuHolder = createMenuSubMenuHolder(menu, 1000, sequence.next(), customItem.title, customItem.icon);

                for (CustomMenuItem customSubMenuItem : customItem.subMenu) {
                    int index = sequence.next();
                    createMenuOption(subMenuHolder.getSubMenu(), 1000, index, customSubMenuItem.title, customSubMenuItem.icon);
                    customMenuItemsActions.put(index, customSubMenuItem.action);
                }
            }
        }
    }

    /**
     * Group 100 is removed and rebuilt, and the control kind decides which of the four standard
     * items appear. A PDF form shows submit, with its custom label, unless the target is
     * DOCUMENT_UPLOAD_PDF_EDIT, where it shows save. A calculator form shows only clear.
     */
    private void fillStandardMenuItems(Menu menu) {
        menu.removeGroup(100);
        boolean needSubmitItem = false;
        boolean needSaveItem = false;
        boolean needClearItem = false;
        boolean needResetItem = false;

        String saveItemTitle = Utils.getLocalString("saveButton", "Save");
        String clearItemTitle = Utils.getLocalString("clearButton", "Clear");
        String submitItemTitle = Utils.getLocalString("submitButton", "Submit");
        String resetItemTitle = Utils.getLocalString("resetButton", "Reset");

        if (PdfFormControl.isPdfFormControl(formView.getControl())) {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(formView.getControl());
            FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) getArguments().get("action_to");
            if (navigationActionTo != FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
                needSubmitItem = true;
                if (StringUtils.isNotBlank(pdfControl.getSubmitButtonLabel())) {
                    submitItemTitle = pdfControl.getSubmitButtonLabel();
                }
            } else {
                needSaveItem = true;
            }
            needClearItem = pdfControl.isShowClearButton();
            needResetItem = pdfControl.isShowResetButton();
        } else if (formView.getControl() instanceof UniversalForm) {
            UniversalForm formButton = (UniversalForm) formView.getControl();
            if(formButton.isCalculator()){
                needClearItem = true;
            }else{
                if (formButton.isShowSubmitButton()) {
                    // Submit or save appears only on the last page unless the form shows its
                    // submit button on every page. Button type 16 gives submit, 32 gives save, and
                    // any other type gives neither.
                    if (formButton.isSubmitButtonOnEachPage() || isOnLastPage()) {
                        if (formButton.getSubmitButtonType() == 16) {
                            needSubmitItem = true;
                        } else {
                            needSubmitItem = false;
                        }
                        if (formButton.getSubmitButtonType() == 32) {
                            needSaveItem = true;
                        } else {
                            needSaveItem = false;
                        }
                        if (StringUtils.isNotBlank(formButton.getSubmitButtonLabel())) {
                            submitItemTitle = formButton.getSubmitButtonLabel();
                        }
                    }
                }
                needClearItem = formButton.isShowClearButton();
                needResetItem = formButton.isShowResetButton();
            }
        } else if (formView.getControl() instanceof AbstractTableInput) {
            AbstractTableInput abstractTableInput = (AbstractTableInput) formView.getControl();
            needSaveItem = true;
            needClearItem = abstractTableInput.isShowClearButton();
            needResetItem = abstractTableInput.isShowResetButton();
        } else if (TableSelectionControl.isTableSelectionControl(formView.getControl())) {
            needSaveItem = true;
            needClearItem = true;
        }

        // Every item has order 0, so they appear in the order they are added here: save, clear,
        // submit, reset.
        if (needSaveItem) {
            createMenuOption(menu, 100, 103, saveItemTitle, null);
        }
        if (needClearItem) {
            createMenuOption(menu, 100, 102, clearItemTitle, null);
        }
        if (needSubmitItem) {
            createMenuOption(menu, 100, 101, submitItemTitle, null);
        }
        if (needResetItem) {
            createMenuOption(menu, 100, 104, resetItemTitle, null);
        }
    }

    /**
     * Like createMenuOption, but it adds a submenu and returns the item that opens it.
     */
    private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        MenuItem subMenuHolder = menu.addSubMenu(groupId, itemId, 0, text).getItem();
        if (StringUtils.isNotBlank(text)) {
            subMenuHolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            subMenuHolder.setTitle(text);
        } else {
            subMenuHolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (icon != null) {
            subMenuHolder.setIcon(icon);
        }
        return subMenuHolder;
    }

    /**
     * Items with a non-blank title show in the action bar with their text when there is room.
     * Items with a blank title are always shown, so they need an icon to be visible.
     */
    private MenuItem createMenuOption(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        MenuItem item = menu.add(groupId, itemId, 0, text);
        if (StringUtils.isNotBlank(text)) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setTitle(text);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (icon != null) {
            item.setIcon(icon);
        }
        return item;
    }

    /**
     * True when the control has no pages or the current index is the last one; for example, with 3
     * pages, index 2 gives true and index 1 gives false.
     */
    private boolean isOnLastPage() {
        List<List<Control>> pages = formView.getControl().getPages();
        int currentPage = formView.getCurrentPage();
        return pages == null || currentPage == pages.size() - 1;
    }

    public void saveFormData(Executor executor) {
        formView.saveFormData(executor, true);
    }

    /**
     * Stores the form data first so it is still there after login. With no default login form, a
     * dialog is shown with this fragment as listener, and onLogin then submits. Otherwise the
     * login form is pushed and the submit-after-login flag is set for onActivityCreated to act on.
     */
    @Override
    public void needLogin() {
        formView.storeFormDataToDatabase();

        Config config = SnappiiApplication.getConfig();
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setLoginListener(this);
            loginFragment.show(ft, "dialog");

        } else {

            SnappiiApplication.getInstance().setSubmitAfterLogin(true);

            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }

    @Override
    public void downloadStarted() {
        // nothing
    }

    @Override
    public void downloadFinished(boolean success) {
        // nothing
    }

    /**
     * Updates the title whenever the form reports a change. If the submit button appears only on
     * the last page, the menu is rebuilt as well, because a page change can add or remove submit
     * and save.
     */
    @Override
    public void onChangeTitle() {
        if (getActivity() != null) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(formView.getTitle());

                Control control = formView.getControl();
                if (control instanceof UniversalForm) {
                    UniversalForm formControl = (UniversalForm) control;
                    if (!formControl.isSubmitButtonOnEachPage()) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Called by the login dialog on success; it submits the form whose submit first asked for
     * login.
     */
    public void onLogin(UserLoginInfo userLoginInfo) {
        formView.formSubmit();
    }

    /**
     * The form view may handle back itself, for example on an inner page. Otherwise this goes back
     * one form when the tab stack holds more than one. A false return leaves the back press to the
     * caller.
     */
    public boolean goBack() {
        boolean handled;
        if (formView != null && formView.onBackButtonPressed()) {
            handled = true;
        } else {
            handled = false;
            int itemsInCurrentTabStack = SnappiiApplication.getFormManager().getCurrentTabSize();
            // Without a form view (no config when the fragment was made) back is left to the
            // activity.
            if (formView != null && itemsInCurrentTabStack > 1) {
                formView.goBack(false);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Adds the items and rebuilds the menu so they appear at once.
     */
    public void addCustomMenuItems(List<CustomMenuItem> items) {
        customMenuItems.addAll(items);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Rebuilds the menu only when there was something to remove.
     */
    public void clearAllCustomMenuItems() {
        if (!customMenuItems.isEmpty()) {
            customMenuItems.clear();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Refreshes the form on a REFRESH_ACTION broadcast, and does nothing when there is no form
     * view.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(REFRESH_ACTION)) {
                if (formView != null) {
                    formView.refresh();
                }
            }
        }
    }
}
