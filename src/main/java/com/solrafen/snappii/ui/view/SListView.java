/*
 * Lists the items of one configured list control and opens a form for the item that is tapped. The
 * constructor reads the row cell layout from config. createView fetches items page by page through
 * the requestor, gathers them in one list and hands them to renderList once paging stops;
 * renderList builds a ListItemArrayAdapter over them. The view is returned before any page
 * arrives, so rows appear only after the asynchronous loads finish. Tapping a row wraps the item
 * in a form value keyed by this list's control id and pushes it to the form manager.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ListItemArrayAdapter;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SListItemValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class SListView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SListView.class.getSimpleName();
    /**
     * Read only in onFocusChanged, where its top item position is updated when it is non-null.
     */
    private SListItemValue value;
    /**
     * Layout of each row, handed to the adapter in renderList.
     */
    private List<ListFieldControl> cellControls;
    private String controlId;
    private SnappiiFrame frame;

    public SListView(Context context, String controlId) {
        super(context);
        ListButton listButton = (ListButton) SnappiiApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        frame = listButton.getFrame();
        // If several children are ListItemControl, the last one's cell controls are kept.
        for (Control snappiiButton : listButton.getControls()) {
            if (snappiiButton instanceof ListItemControl) {
                cellControls = ((ListItemControl) snappiiButton).getCellControls();
            }
        }
        // A list without a ListItemControl child has no row layout, so construction fails.
        if (cellControls == null) throw new IllegalStateException("not valid control");
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SListItem item = ((SListItem) getAdapter().getItem(position));
        // The item is re-tagged with a control id derived from this list's id before it goes into
        // the form value.
        item.setControlId("simple-list-item" + getControlId());
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(item);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    public void renderList(List<SListItem> value) {
        try {
            // Each call installs a new adapter in place of any earlier one. Any exception here is
            // logged rather than thrown.
            Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
            ListItemArrayAdapter adapter = new ListItemArrayAdapter(getContext(), value, cellControls);
            setAdapter(adapter);

        } catch (Exception exc) {
            Log.e(TAG, "On list render", exc);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (value != null) {
            // Records the first visible row on the held value so the scroll position is kept.
            value.setCurrentTopItem(getFirstVisiblePosition());
        }
    }

    public static SView createView(Context context,
                                     final ListButton listControl,
                                     final NewSnappiiRequestor requestor) {
        final SListView view = new SListView(context, listControl.getControlId());

        try {
            final List<SListItem> items = new ArrayList<SListItem>();
            BaseAsyncHandler<Pair<List<SListItem>, Integer>> handler = new BaseAsyncHandler<Pair<List<SListItem>, Integer>>() {

                // The page counter lives in the handler, which passes itself into each follow-up
                // request so that every page reports to the same instance.
                int pageNum = 0;

                @Override
                public void onSuccess(Pair<List<SListItem>, Integer> result) {
                    items.addAll(result.first);
                    // result.second is taken as the total item count; pages are requested until at
                    // least that many items have been gathered or a page comes back empty.
                    if (result.first.isEmpty() || items.size() >= result.second) {
                        // For example, with a total of 25 and 10 items per page, pages 0 and 1
                        // bring the count to 10 and 20. Page 2 brings it to 25, which meets the
                        // total and renders.
                        view.renderList(items);
                    } else {
                        pageNum++;
                        try {
                            requestor.getListItems(listControl.getControlId(), pageNum, this);
                        } catch (Exception e) {
                            // A failure to issue the next request is only logged.
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                @Override
                public void onError(final Exception e) {
                    Log.e(TAG, "On list page load", e);
                    // A failed page still shows whatever the earlier pages returned.
                    view.renderList(items);
                }
            };
            // Paging starts at page 0; later pages are requested from onSuccess.
            requestor.getListItems(listControl.getControlId(),0,handler);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
        }

        return view;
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
    public SListItemValue getValue() {
        return value;
    }

    /**
     * Values are not applied to this view; its rows come only from the loaded items.
     */
    @Override
    public void setValue(SValue value) {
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
//        This view currently doesn't support sending events
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

}
