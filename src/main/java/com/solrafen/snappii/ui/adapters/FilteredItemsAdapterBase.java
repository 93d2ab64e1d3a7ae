package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for a drop-down that narrows its items to those matching the typed text, as an
 * AutoCompleteTextView asks. Subclasses decide what matches and how a row looks. Until the first
 * filtering every item is shown; adding or removing an item changes the full list and the shown
 * one alike.
 */
public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<T> items;
    private List<T> filteredItems;
    private Filter filter;

    public FilteredItemsAdapterBase(Context context, List<T> items) {
        this.context = context;
        // A null list becomes a new empty list; otherwise the caller's list is kept, and
        // getNonFilteredItems returns that same list.
        this.items = items != null ? items : new ArrayList<T>();
        // A copy, so filtering replaces what is shown without touching the full list.
        this.filteredItems = new ArrayList<>(this.items);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Whether the item is shown for the typed text.
     */
    public abstract boolean isItemSatisfyFilter(T item, String filter);

    /**
     * All items, whatever the current filter shows.
     */
    public List<T> getNonFilteredItems() {
        return items;
    }

    public void add(int index, T item) {
        // Locked because performFiltering copies this list on a worker thread.
        synchronized (items) {
            items.add(index, item);
        }
        // Clamped, as the shown list may be shorter: index 5 with 2 shown items adds at 2. The new
        // item is shown even if it does not match the current filter.
        filteredItems.add(Math.min(index, filteredItems.size()), item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        synchronized (items) {
            items.remove(item);
        }
        filteredItems.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public T getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same item's id changes after filtering.
        return position;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }

    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> snapshot;
            // Copied under the lock so that the filtering loop holds no lock and sees no add or
            // remove made meanwhile.
            synchronized (items) {
                snapshot = new ArrayList<>(items);
            }
            List<T> result;
            // A null constraint shows every item; an empty string goes to isItemSatisfyFilter like
            // any other text.
            if (constraint == null) {
                result = snapshot;
            } else {
                String text = constraint.toString();
                result = new ArrayList<>();
                for (T item : snapshot) {
                    if (isItemSatisfyFilter(item, text)) {
                        result.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems = results.values != null ? (List<T>) results.values : new ArrayList<T>();
            // An empty result invalidates the list instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
