/*
 * RecyclerView adapter that shows each item of a checkable data provider as a cell built by a
 * holder factory. Cell events go to one Listener, tagged with the holder's current adapter
 * position. Binding wraps the item in an SFormValue named by its position. It then applies the
 * shared cell state, the provider's checked flag and the edit permissions. Item count and checked
 * state are read from the provider on every call.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

public class CellViewAdapterImpl extends RecyclerView.Adapter<CellViewHolder> implements CellViewAdapter {

    public static final String TAG = CellViewAdapterImpl.class.getSimpleName();
    private final CellViewHolderFactory viewHolderFactory;
    private final CheckableDataProvider<DatasourceItem> dataProvider;
    /**
     * May be null; every callback checks it, so events before setListener are dropped.
     */
    private Listener listener;
    private EditPermissions editPermissions;
    /**
     * setCellViewState does not notify the adapter, so rows show a new state only when they are
     * next bound.
     */
    private CellViewState cellViewState = CellViewState.NONE;
    private InvalidateListener invalidateListener;

    public CellViewAdapterImpl(Context context, CellViewHolderFactory viewHolderFactory,
                               CheckableDataProvider<DatasourceItem> dataProvider) {
        this.viewHolderFactory = viewHolderFactory;
        this.dataProvider = dataProvider;
    }

    private DatasourceItem getItem(int position) {
        return dataProvider.getItem(position);
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        View view = inflater.inflate(R.layout.advanced_list_cell_view, viewGroup, false);
        final CellViewHolder viewHolder = viewHolderFactory.create(viewGroup, view);
        // The listener field is read when an event fires, so setting it after holders exist still
        // works. getAdapterPosition reports the current position after moves, but it can be
        // RecyclerView.NO_POSITION, which is passed on unfiltered.
        viewHolder.setListener(new CellViewHolder.CellViewListener() {
            @Override
            public void onClick(CellViewHolder holder) {
                if (listener != null) {
                    listener.onItemClick(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void onDeleteClick(CellViewHolder holder) {
                if (listener != null) {
                    listener.onItemDelete(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void onEditClick(CellViewHolder holder) {
                if (listener != null) {
                    listener.onItemEdit(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void onCheckChanged(CellViewHolder holder, boolean checked) {
                if (listener != null) {
                    listener.onItemCheck(viewHolder.getAdapterPosition(), checked);
                }
            }

            @Override
            public void onSButtonClicked(CellViewHolder holder, SFormValue productBundleFormValue, SView sv) {
                if (listener != null) {
                    listener.onSButtonClicked(viewHolder.getAdapterPosition(), productBundleFormValue, sv);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CellViewHolder viewHolder, int position) {
        DatasourceItem item = getItem(position);
        // The form value is named by the position as text, e.g. position 3 gives "3".
        SFormValue formValue = new SFormValue(String.valueOf(position));
        formValue.setDatasourceItem(item);
        viewHolder.setValues(formValue, position);
        // Re-measures the reused cell after its content changed.
        viewHolder.itemView.requestLayout();
        // Checked state is read from the provider on each bind.
        viewHolder.setState(cellViewState, dataProvider.isItemChecked(position), editPermissions);
        viewHolder.performCalculations();
    }

    @Override
    public int getItemCount() {
        // Reads the provider directly, so changes to the provider need a notify call for the list
        // to match.
        return dataProvider.getCount();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setEditPermissions(EditPermissions editPermissions) {
        this.editPermissions = editPermissions;
    }

    public void setCellViewState(CellViewState cellViewState) {
        this.cellViewState = cellViewState;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }
}
