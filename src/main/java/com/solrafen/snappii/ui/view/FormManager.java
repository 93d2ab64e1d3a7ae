/*
 * Keeps one navigation stack of forms for each tab, plus the id of the current tab, and tells the
 * UI about each move by sending a local broadcast. A push adds an item to the current tab's stack
 * and sends a forward message. A pop or reset first runs through executeAction, which can have the
 * main FormFragment save form data, and then removes items and sends a back or forward message. A
 * tab must be registered with addTab, and currentTab set, before pushes have any effect. Pushes to
 * a null or unknown current tab are dropped silently.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class FormManager {
    private static final String TAG = FormManager.class.getName();

    /**
     * Maps each tab id to its stack. The top of a stack is the form now shown in that tab, and the
     * bottom is the tab's root form.
     */
    protected Map<String, Stack<NavigationStackItem>> stacks = new HashMap<String, Stack<NavigationStackItem>>();
    protected String currentTab;
    private WeakReference<Activity> activityRef;

    public FormManager() {

    }

    /**
     * Needs at least two items in the current stack, so there is a form to go back to. Otherwise
     * it does nothing.
     */
    public void popForm(final SFormValue formValue, final boolean result) {
        if (currentTab == null || !stacks.containsKey(currentTab) || stacks.get(currentTab).size() <= 1) {
            return;
        }
        executeAction(result, new Executor() {
            @Override
            public void execute() {
                // Stores a clone of the given value on the item about to be popped.
                // sendBackBroadcastMessage reads it from there as the result value.
                stacks.get(currentTab).peek().formValue = formValue.clone(formValue.getControlId());
                popFormAction(result);
            }
        });
    }

    public void pushForm(SFormValue sFormValue) {
        pushForm(sFormValue, NavigationAction.DEFAULT);
    }

    public void pushForm(SFormValue sFormValue, NavigationAction action) {
        pushForm(sFormValue, action, null, false);
    }

    public void pushForm(SFormValue sFormValue, NavigationAction action, Bundle startArguments) {
        pushForm(sFormValue, action, startArguments, false);
    }

    public void pushFormForResult(SFormValue sFormValue, NavigationAction action) {
        pushForm(sFormValue, action, null, true);
    }

    public void pushFormForResult(SFormValue sFormValue, NavigationAction action, Bundle startArguments) {
        pushForm(sFormValue, action, startArguments, true);
    }

    /**
     * The tab must already be registered, since its stack is looked up without a check. An empty
     * stack gets a root form with the tab's own id. A stack that is not empty re-sends a forward
     * message for its top item, so the tab's last form is shown again.
     */
    public void changeTab(String tabId) {
        currentTab = tabId;
        if(stacks.get(currentTab).size() == 0){
            pushForm(new SFormValue(tabId), NavigationAction.CHANGE_TAB);
        } else {
            NavigationStackItem currentItem = stacks.get(currentTab).peek();
            sendForwardBroadcastMessage(currentItem);
        }
    }

    /**
     * True only when the tab's stack holds exactly one item, meaning the tab is at its root form.
     */
    public boolean isFirstFormForTab(String tabId) {
        return StringUtils.isNotBlank(tabId)
                && stacks.containsKey(tabId) && stacks.get(tabId).size() == 1;
    }

    /**
     * Unlike changeTab, this sends no broadcast. It only switches the current tab and, if that
     * tab's stack is empty, seeds it with a CHANGE_TAB root item. It returns false, and changes
     * nothing, for a null or unregistered tab.
     */
    public boolean forceSetCurrentTab(String tabId) {
        boolean forced = false;
        if (tabId == null) {
            forced = false;
        } else if (containsTab(tabId)) {
            currentTab = tabId;
            if (stacks.get(currentTab).size() == 0) {
                NavigationStackItem item = new NavigationStackItem(new SFormValue(tabId), NavigationAction.CHANGE_TAB, null, false);
                stacks.get(currentTab).push(item);
            }
            forced = true;
        }
        return forced;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public boolean containsTab(String tab) {
        return stacks.containsKey(tab);
    }

    public void resetCurrentForm() {
        if (currentTab == null || !stacks.containsKey(currentTab) || stacks.get(currentTab).size() <= 1) {
            return;
        }
        // Passing false means form data may be saved before the stack is cut back.
        executeAction(false, new Executor() {
            @Override
            public void execute() {
                resetCurrentFormAction();
            }
        });
    }
    
    public int getCurrentTabSize(){
        if(currentTab == null || !stacks.containsKey(currentTab))
            return 0;
        return stacks.get(currentTab).size();
    }

    /**
     * The current tab's stack must not be empty, because Stack.peek throws EmptyStackException on
     * an empty stack. That is the case after addTab and before any push.
     */
    public SFormValue getCurrentValue(){
        if(currentTab == null || !stacks.containsKey(currentTab))
            return null;
        return stacks.get(currentTab).peek().formValue;
    }

    public void addTab(Control snappiiButton) {
        stacks.put(snappiiButton.getControlId(), new Stack<NavigationStackItem>());
    }

    public void addTab(String controlId){
        stacks.put(controlId, new Stack<NavigationStackItem>());
    }

    /**
     * Removing the current tab leaves currentTab pointing at it, so later pushes and pops do
     * nothing until another tab is chosen.
     */
    public void removeTab(String controlId){
        if(stacks.containsKey(controlId)){
            stacks.remove(controlId);
        }
    }        
    
    public void resetTabs(){        
        stacks.clear();
    }
    
    public void setActivity(Activity activity){
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Runs the step at once when there is no live activity or when isResult is true. Otherwise it
     * hands the step to the FormFragment tagged "mainFragment" through saveFormData.
     */
    public void executeAction(boolean isResult, Executor executor){
        if(activityRef == null || activityRef.get() == null || isResult){
            executor.execute();
        } else {
            try{
                // If the fragment is missing (null) or of another type, the exception is caught
                // below, logged, and the step runs directly, so the navigation still happens.
                FormFragment fragment = (FormFragment) activityRef.get().getFragmentManager().findFragmentByTag("mainFragment");
                fragment.saveFormData(executor);
            } catch (Exception e){
                Log.e(TAG, e.toString(), e);
                executor.execute();
            }
        }
    }

    /**
     * Pushes and broadcasts in one go. The receiver gets the target control id, direction 1, the
     * action, and any non-empty start arguments.
     */
    private void pushForm(SFormValue sFormValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
        if (currentTab == null || !stacks.containsKey(currentTab)) return;
        NavigationStackItem item = new NavigationStackItem(sFormValue, action, startArguments, isForResult);
        stacks.get(currentTab).push(item);
        sendForwardBroadcastMessage(item);
    }

    /**
     * Direction -1 marks a back move, and controlId names the form being returned to. The
     * destination's own start extras are sent again so that form can be rebuilt with them.
     */
    private void sendBackBroadcastMessage(NavigationStackItem from, NavigationStackItem to, boolean resultIsSuccess) {
        Intent intent = new Intent("com.solrafen.snappii.SNAPPII_ACTION");
        intent.putExtra("controlId", to.formValue.getControlId());
        intent.putExtra("navigationDirection", -1);
        intent.putExtra("navigation_action_to", to.action);
        intent.putExtra("navigation_action_from", from.action);
        // The popped form's value and its start extras go back only when it was pushed for a
        // result and the result counts as success. A plain push, or a failed result, returns
        // nothing.
        if (from.isForResult && resultIsSuccess) {
            intent.putExtra("resultValue", from.formValue);
            if (from.extras != null && !from.extras.isEmpty()) {
                intent.putExtra("return_start_extras", from.extras);
            }
        }
        if (to.extras != null && !to.extras.isEmpty()) {
            intent.putExtra("start_extras", to.extras);
        }
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
    }

    private void sendForwardBroadcastMessage(NavigationStackItem navigationStackItem) {
        Intent intent = new Intent("com.solrafen.snappii.SNAPPII_ACTION");

        intent.putExtra("controlId", navigationStackItem.formValue.getControlId());
        intent.putExtra("navigationDirection", 1);
        intent.putExtra("navigation_action_to", navigationStackItem.action);
        if (navigationStackItem.extras != null && !navigationStackItem.extras.isEmpty()) {
            intent.putExtra("start_extras", navigationStackItem.extras);
        }

        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Pops the top item and peeks the one now on top. popForm's size check makes sure that item
     * exists.
     */
    private void popFormAction(boolean result) {
        if (!stacks.containsKey(currentTab)) {
            return;
        }
        NavigationStackItem from = stacks.get(currentTab).pop();
        NavigationStackItem to = stacks.get(currentTab).peek();
        sendBackBroadcastMessage(from, to, result);
    }

    /**
     * Pops every item above the tab's root. For each popped form with a value, it resets the inner
     * server filters kept under that form's control id, then broadcasts a forward move to the
     * root. For example, a stack of A, B, C pops C, then B, and shows A.
     */
    private void resetCurrentFormAction() {
        if (!stacks.containsKey(currentTab)) {
            return;
        }
        // clear server filters
        while(stacks.get(currentTab).size() > 1){
            NavigationStackItem stackItem = stacks.get(currentTab).pop();
            if (stackItem.formValue != null) {
                String controlId = stackItem.formValue.getControlId();
                Utils.resetAllInnerServerFilters(controlId);
            }
        }
        sendForwardBroadcastMessage(stacks.get(currentTab).peek());
    }

    /**
     * The action is sent in the broadcasts as "navigation_action_to" and "navigation_action_from",
     * so receivers can tell how a form was entered or left.
     */
    public enum NavigationAction {
        DEFAULT,
        CHANGE_TAB,
        NAVIGATION_BUTTON_CLICK,
        ENTER_TABLE_ADD_FORM,
        ENTER_TABLE_EDIT_FORM,
        ENTER_TABLE_SELECTION,
        ADVANCED_CONTROL_ENTER_DETAIL_VIEW,
        ADVANCED_CONTROL_ADD_OR_EDIT,
        NEAR_BY_CATEGORY_ENTER,
        NEAR_BY_ITEM_ENTER,
        NEAR_BY_MAP_VIEW_ENTER,
        NEAR_BY_REVIEW_LIST_ENTER,
        DOCUMENT_UPLOAD_PDF_EDIT,
        FROM_EXTERNAL_APP
    }

    /**
     * One stack entry: the form value shown, the action that opened it, its start arguments, and
     * whether the opener waits for a result.
     */
    public static class NavigationStackItem implements Serializable {
        private static final long serialVersionUID = 2489382018347658L;
        public SFormValue formValue = null;
        public NavigationAction action = null;
        public Bundle extras = null;
        public boolean isForResult = false;

        public NavigationStackItem(SFormValue formValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
            this.formValue = formValue;
            this.action = action;
            this.isForResult = isForResult;
            this.extras = startArguments;
        }
    }
}
