/*
 * Supplies the pages of a multi-page form to a ViewPager-style host. Each page is a list of
 * controls that is turned into views on demand and dropped again when the pager releases it.
 * instantiateItem hands a page's controls to LayoutBuilder, binds each created view to its value
 * in the shared form value, wires button and input-history hooks, and records the views per page
 * so callers can query what is currently built. setFormValue must be called before any page is
 * instantiated, since building reads the form value's datasource item, values and control id.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayoutWithPadding;
import com.solrafen.snappii.ui.view.InnerScrollView;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormPageAdapter extends PagerAdapter {
    private static final String TAG = FormPageAdapter.class.getName();

    /**
     * Controls per page; the outer index is the page position used by every other method here.
     */
    private List<List<Control>> pages;
    /**
     * Parallel to pages: slot i holds the views built for page i, and it is empty while that page
     * is not instantiated. The constructor creates one slot per page so instantiateItem can use
     * set(position) rather than add.
     */
    private List<List<SView>> visibleViews;
    private SButtonListener sButtonListener;
    private SFormValue formValue;
    private SViewFactory sViewFactory;
    private Listener listener;

    public FormPageAdapter(SViewFactory sViewFactory, List<List<Control>> pages, SButtonListener sButtonListener) {
        this.pages = pages;
        visibleViews = new ArrayList<List<SView>>();
        this.sViewFactory = sViewFactory;
        this.sButtonListener = sButtonListener;
        // With null pages no slots are created and getCount reports 0, so no page is ever
        // requested.
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                visibleViews.add(new ArrayList<SView>());
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Notified before any view work, so a listener sees the start even when the context is
        // null and nothing is built.
        if (listener != null) {
            listener.onPageCreationStarted(this, position);
        }

        View currentView = null;
        final Context context = container.getContext();

        if (context != null) {
            final List<SView> viewsOnPage = new ArrayList<SView>();

            final List<Control> buttons = pages.get(position);

            // A page with no controls gets a bare FrameLayout and skips the builder, so its slot
            // ends up holding an empty list.
            if (buttons.isEmpty()) {
                currentView = new FrameLayout(context);
            } else {
                ExpandableAbsoluteLayout view;
                // A full-screen page gets the plain layout. Any other page gets the padded
                // variant, which is later placed inside a scroll view.
                if (isFullScreen(buttons)) {
                    view = new ExpandableAbsoluteLayout(context);
                } else {
                    view = new ExpandableAbsoluteLayoutWithPadding(context);
                }

                // formValue must already be set. The builder receives its datasource item and
                // calls back into the listener below for each control.
                LayoutBuilder.buildLayout(buttons, view, formValue.getDatasourceItem(), false, sViewFactory, new LayoutBuilder.LayoutBuilderListener() {
                    @Override
                    public void onBuildStarted() {
                    }

                    @Override
                    public boolean onPreCreated(Control control) {
                        // The user-type check's answer is handed back to the builder for each
                        // control before its view is created.
                        return checkButtonOnAllowed(control);
                    }

                    @Override
                    public void onViewCreated(Control control, SView view) {
                        // A value found for the control is marked enabled only when its view is
                        // both enabled and visible, so a hidden field's value is disabled. A
                        // missing value (null) is still passed to setValue.
                        SValue sValue = formValue.getValueByControlId(control.getControlId());
                        if (sValue != null) {
                            sValue.setEnabled(view.isEnabled() && view.isVisible());
                        }

                        view.setValue(sValue);
                        if (view instanceof SCustomButtonView) {
                            ((SCustomButtonView) view).setListener(sButtonListener);
                        }
                        if (view instanceof SClickable) {
                            ((SClickable) view).setSButtonClickListener(sButtonListener);
                        }
                        // History is switched on or off from the control's flag, and only controls
                        // that save history register the view with InputHistoryManager under their
                        // control id.
                        if (view instanceof HasInputHistory && control instanceof FormInput) {
                            ((HasInputHistory) view).setHistoryEnabled(((FormInput) control).isSaveInputHistory());
                            if (((FormInput) control).isSaveInputHistory()) {
                                InputHistoryManager.setInputHistory(control.getControlId(), (HasInputHistory) view);
                            }

                        }
                        // Collected locally and published to visibleViews once the whole page is
                        // built.
                        viewsOnPage.add(view);
                    }

                    @Override
                    public void onBuildFinished() {
                    }
                });


                // Non-full-screen pages scroll vertically. The layout matches the width and wraps
                // its content height inside the scroll view, and the scroll view is what the pager
                // receives for this page.
                if (!isFullScreen(buttons)) {
                    ScrollView scrollView;
                    // The scroll view class depends on whether the form's own control is a
                    // framed-view UniversalForm.
                    if (isParentInFramedView()) {
                        scrollView = new InnerScrollView(context);
                    } else {
                        scrollView = new LockableScrollView(context);
                    }

                    scrollView.addView(view, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    container.addView(scrollView);
                    currentView = scrollView;
                } else {
                    // A full-screen layout is inserted at index 0 of the container and fills it in
                    // both directions.
                    container.addView(view, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    currentView = view;
                }



            }

            // Replaces the page's slot, so re-instantiating a page does not accumulate duplicate
            // views.
            visibleViews.set(position, viewsOnPage);

            // The position tag lets callers map a page view back to its index.
            currentView.setTag(position);

            if (listener != null) {
                listener.onPageCreated(this, position, currentView);
            }
        }
        // The returned view is also the pager's key object, which isViewFromObject compares by
        // equality.
        return currentView;
    }

    /**
     * True only for a page holding exactly one control whose type is FULL_SCREEN. Two controls
     * give false, even if both are full screen.
     */
    private boolean isFullScreen(List<Control> buttons) {
        return buttons.size() == 1
                && buttons.get(0).getControlType() ==
                ControlType.FULL_SCREEN;
    }

    /**
     * Looks up the form's control in the app config by the form value's control id. Any control
     * that is not a UniversalForm counts as not framed.
     */
    private boolean isParentInFramedView() {
        boolean currentControlViewFramed = false;
        Control currentControl = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        if (currentControl instanceof UniversalForm) {
            if (((UniversalForm) currentControl).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
                currentControlViewFramed = true;
            }
        }
        return currentControlViewFramed;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The slot is emptied but kept, so indices stay aligned with pages and getViewsOnPage
        // returns an empty list for a released page.
        container.removeView((View) object);
        visibleViews.get(position).clear();
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object k) {
        return view.equals(k);
    }

    /**
     * A user with no user info is checked as type "anonymous". A control with no user-type
     * settings is allowed for everyone; otherwise its settings decide.
     */
    public static boolean checkButtonOnAllowed(Control snappiiButton) {
        boolean result = true;
        String userType = "anonymous";
        if (SnappiiApplication.getInstance().getUserInfo() != null) {
            userType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }
        UserTypeSettings userTypeSettings = snappiiButton.getAllowedUserTypes();
        if (userTypeSettings != null) {
            result = userTypeSettings.isTypeAllowed(userType);
        }

        return result;
    }

    /**
     * Flattens the slots in page order into a new list. Only pages currently instantiated
     * contribute views, since released pages have empty slots.
     */
    public List<SView> getVisibleViews() {
        List<SView> recursiveVisibleViews = new ArrayList<SView>();
        for (List<SView> views : visibleViews) {
            recursiveVisibleViews.addAll(views);
        }
        return recursiveVisibleViews;
    }

    public List<SView> getViewsOnPage(int page) {
        // A page index at or beyond the slot count yields an immutable empty list instead of
        // throwing.
        return visibleViews.size() > page ? visibleViews.get(page) : Collections.<SView>emptyList();
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Callback pair around instantiateItem. The started callback fires before building, and the
     * created callback fires with the finished page view after its views are recorded.
     */
    public interface Listener {
        void onPageCreationStarted(FormPageAdapter obj, int position);

        void onPageCreated(FormPageAdapter obj, int position, View view);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
