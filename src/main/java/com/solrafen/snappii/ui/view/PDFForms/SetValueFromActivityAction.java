/*
 * Base for form-field actions whose value comes from another activity. It keeps the context, the
 * parent control id and an ActivityStarter that subclasses use to launch the activity for a
 * result. The result is then handed back to the subclass through setExternalValue.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

abstract class SetValueFromActivityAction extends SetItemValueAction {
    private Context context;
    private String parentControlId;
    private ActivityStarter activityStarter;

    public SetValueFromActivityAction(Context context, String actionTitle, PdfField itemOptions, String parentControlId) {
        super(actionTitle, itemOptions);
        this.context = context;
        this.parentControlId = parentControlId;

        // The context must be a TabBottomAppActivity, otherwise this cast throws; by default,
        // results return to that activity.
        activityStarter = activityStarter((TabBottomAppActivity) context);
    }

    @Override
    public void run() {
        super.run();
    }

    static ActivityStarter activityStarter(final Activity activity) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        };
    }

    static ActivityStarter activityStarter(final Fragment fragment) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        };
    }

    protected String getParentControlId() {
        return parentControlId;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Subclasses convert the other activity's result into a field value here.
     */
    public abstract void setExternalValue(Object value);

    ActivityStarter getActivityStarter() {
        return activityStarter;
    }

    /**
     * Replaces the starter chosen in the constructor, for example with one built around a Fragment
     * so results go to that fragment.
     */
    void setActivityStarter(ActivityStarter activityStarter) {
        this.activityStarter = activityStarter;
    }

    interface ActivityStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }
}
