/*
 * Shows a dialog for choosing and ordering the sort options of an advanced list control. The
 * control is found by the "advancedListId" argument, and the dialog lists new SortOption objects.
 * These are built from the control's client sort options if it has any; otherwise there is one
 * option per sortable field of the control's data source. Dragging a row moves it inside the
 * adapter's list, and the Sort button stores that list back on the control, or null when no option
 * is checked. It then calls the optional Refreshable and closes the dialog. The drag-and-drop
 * listeners are attached in onResume, and only when the layout's list is a DragNDropListView.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.adapters.SortItemArrayAdapter;
import com.solrafen.snappii.ui.view.draganddrop.DragListener;
import com.solrafen.snappii.ui.view.draganddrop.DragNDropListView;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;
import java.util.List;

public class SortFragment extends DialogFragment {

    private ListView listView;
    private AdvancedControlBase advancedControl;
    /**
     * Starts as the control's client sort options and is replaced by the adapter's list when Sort
     * is tapped; null means no client sort is set.
     */
    private List<SortOption> clientSortOptionList = null;
    /**
     * Optional; refreshed after the chosen sort has been stored on the control.
     */
    private Refreshable refreshable;

    /**
     * Forwards a finished drag to the adapter, which moves the item from index from to index to;
     * invalidateViews then redraws the visible rows in the new order.
     */
    private DropListener mDropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    ListAdapter adapter = listView.getAdapter();
                    if (adapter instanceof SortItemArrayAdapter) {
                        ((SortItemArrayAdapter) adapter).onDrop(from, to);
                        listView.invalidateViews();
                    }
                }
            };

    private RemoveListener mRemoveListener =
            new RemoveListener() {

            };
    private DragListener mDragListener =
            new DragListener() {

                // Background color set on the row while it is being dragged.
                int backgroundColor = 0xe0103010;
                int defaultBackgroundColor;

                public void onDrag(int x, int y, ListView listView) {
                }

                // Hides the original row during the drag and saves its drawing-cache background
                // color so onStopDrag can restore it.
                public void onStartDrag(View itemView) {
                    itemView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                }

                public void onStopDrag(View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                }
            };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View view = inflater.inflate(R.layout.sort_layout, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        listView = (ListView) view.findViewById(R.id.list);

        // The arguments must hold "advancedListId" naming an AdvancedControlBase; missing
        // arguments or an id of another control type make these lines throw.
        Bundle b = getArguments();
        Config config = SnappiiApplication.getConfig();

        String advancedListId = b.getString("advancedListId");
        advancedControl = (AdvancedControlBase) config.getControlById(advancedListId);

        DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

        clientSortOptionList = advancedControl.getClientSortOptions();


        // The adapter works on new SortOption objects, so rows are only moved or checked on the
        // control's options once Sort is tapped. Example: with no client options and fields A
        // (sortable), B (not sortable) and C (sortable), the list holds two options, for A and C,
        // in field order.
        ArrayList<SortOption> sortOptionList = new ArrayList<>();
        if (clientSortOptionList == null) {
            List<DataField> fieldList = dataSource.getFields();
            for (DataField curField : fieldList) {
                if (curField.isSortable()) {
                    SortOption sortOption = new SortOption();
                    sortOption.setFieldId(curField.getId());
                    sortOptionList.add(sortOption);
                }
            }
        } else {
            for (SortOption curSortOption : clientSortOptionList) {
                sortOptionList.add(new SortOption(curSortOption));
            }
        }
        SortItemArrayAdapter sortItemArrayAdapter = new SortItemArrayAdapter(getActivity(), dataSource, sortOptionList, advancedControl);
        listView.setAdapter(sortItemArrayAdapter);


        SystemButton btnSort = (SystemButton) view.findViewById(R.id.sort_button);
        btnSort.setText(Utils.getLocalString("sortButton"));
        btnSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clientSortOptionList == null) {
                    clientSortOptionList = new ArrayList<>();
                }
                clientSortOptionList.clear();

                // The adapter's list, in the order the rows were dragged into, becomes the
                // control's new client sort options.
                clientSortOptionList = ((SortItemArrayAdapter) listView.getAdapter()).getSortOptionList();

                // If no option is checked, null is stored, which is the same as no client sort, so
                // the next time the dialog opens it is rebuilt from the sortable fields. Example:
                // three options, none checked, gives checkedItemsCount 0 and stores null.
                int checkedItemsCount = 0;
                for (SortOption so : clientSortOptionList) {
                    if (so.isChecked()) {
                        checkedItemsCount++;
                    }
                }
                if (checkedItemsCount == 0) {
                    clientSortOptionList = null;
                }

                advancedControl.setClientSortOptions(clientSortOptionList);

                if (refreshable != null) {
                    refreshable.refresh();
                }
                dismiss();
            }
        });

        // Sets the dialog background from the app theme's background color.
        ViewUtils.setBackgroundDrawable(view, new ColorDrawable(SnappiiApplication.getAppTheme().getBackgroundColor()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a DragNDropListView the list still shows and can be checked, but its rows cannot
        // be reordered.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);

        }
    }

    /**
     * Must be set before Sort is tapped for the owner to be refreshed; without it the sort is only
     * stored on the control.
     */
    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }
}
