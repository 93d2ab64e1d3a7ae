/*
 * Adapter for a filterable list of saved input-history strings. Each row shows the text and a
 * delete button that reports the row's position to a registered listener rather than removing
 * anything itself.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class InputHistoryItemAdapter extends FilteredItemsAdapterBase<String> {

    public interface onRemoveItemListener {
        void itemRemoved(InputHistoryItemAdapter sender, int position);
    }

    private LayoutInflater inflater;
    /**
     * Set to the text view id in the constructor, so rows look up that view instead of treating
     * the whole row as a TextView.
     */
    private int textViewFieldId = 0;
    private int layoutResource;
    private onRemoveItemListener onRemoveItemListener;

    public InputHistoryItemAdapter(Context context, List<String> values) {
        super(context,  values);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutResource = R.layout.history_item_layout;
        textViewFieldId = R.id.hist_item_text;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The click listener captures this call's position. It is re-attached each time the row is
        // bound, so a recycled row reports its current position.
        View view = createViewFromResource(position, convertView, parent);

        ImageButton deleteButton = (ImageButton)view.findViewById(R.id.delete_history_item);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRemoveItemListener != null) {
                    onRemoveItemListener.itemRemoved(InputHistoryItemAdapter.this, position);
                }
            }
        });

        return view;
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent) {
        View view;
        TextView text;

        // Reuses a recycled row when the list provides one; otherwise it inflates the history item
        // layout without attaching it.
        if (convertView == null) {
            view = inflater.inflate(layoutResource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (textViewFieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewFieldId);
            }
        } catch (ClassCastException e) {
            Log.e("InputHistoryItemAdapter", "You must supply a resource ID for a TextView");
            // A view that is not a TextView is reported as an IllegalStateException, with the cast
            // failure as its cause.
            throw new IllegalStateException(
                    "InputHistoryItemAdapter requires the resource ID to be a TextView", e);
        }

        text.setText(getItem(position).toString());

        return view;
    }

    @Override
    public boolean isItemSatisfyFilter(String item, String filter) {
        // Case-insensitive substring match: filter "main" matches "12 Main St". An empty filter
        // matches every item.
        return item.toLowerCase().contains(filter.toLowerCase());
    }

    public void setOnRemoveItemListener(InputHistoryItemAdapter.onRemoveItemListener onRemoveItemListener) {
        this.onRemoveItemListener = onRemoveItemListener;
    }
}
