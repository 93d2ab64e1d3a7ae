/*
 * Backs a single- or multi-choice dialog list whose rows can be narrowed by a text filter, while
 * check states stay keyed to each item's index in the unfiltered list. filter() rebuilds the
 * visible items and a map from visible position to original index. getView and its click handler
 * use that map to read and toggle checkedStates and to mirror the result into the ListView. An
 * optional ChoicesListener hears single toggles through itemCheckedChanged and whole-set changes
 * through choicesListChanged.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilteredChoiceListAdapter extends BaseAdapter {
    private List<String> items;
    /**
     * Maps a visible position to its index in mOriginalValues. It is the identity map when no
     * filter is active.
     */
    private HashMap<Integer, Integer> filteredItemsMap;

    private List<String> mOriginalValues;
    private final Object mLock = new Object();

    private boolean isFiltered = false;
    private String filter;

    /**
     * Keyed by original-list index, so checks survive filtering and unfiltering.
     */
    private SparseBooleanArray checkedStates;
    private ChoicesListener choicesListener;

    private int resource;
    private LayoutInflater inflater;

    public interface ChoicesListener {
        void itemCheckedChanged(FilteredChoiceListAdapter source, int position, boolean isChecked);
        void choicesListChanged(FilteredChoiceListAdapter source);
    }

    public FilteredChoiceListAdapter(Context context, boolean isMultiChoice, List<String> objects, SparseBooleanArray checkedItems) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource = isMultiChoice ? android.R.layout.select_dialog_multichoice : android.R.layout.select_dialog_singlechoice;
        // Both lists are copies, so later changes to the caller's list are not seen. No listener
        // is set yet when setCheckedItems runs here.
        items = new ArrayList<String>(objects);
        mOriginalValues = new ArrayList<String>(objects);
        checkedStates = new SparseBooleanArray();
        setCheckedItems(checkedItems);
        filteredItemsMap = new HashMap<Integer, Integer>();
        for (int i = 0; i < items.size(); i++) {
            filteredItemsMap.put(i,i);
        }
    }

    public void filter(String filter) {
        this.filter = filter;
        rebuildItems();
    }

    /**
     * An empty filter takes the unfiltered branch of rebuildItems.
     */
    public void clearFilter() {
        filter("");
    }

    private void rebuildItems() {
        filteredItemsMap.clear();
        if (mOriginalValues == null) {
            synchronized (mLock) {
                mOriginalValues = new ArrayList<String>(items);
            }
        }
        // A null or empty filter restores the full list with an identity map and clears
        // isFiltered.
        if (filter == null || filter.length() == 0) {
            synchronized (mLock) {
                items = new ArrayList<String>(mOriginalValues);
            }
            for (int i = 0; i < items.size(); i++) {
                filteredItemsMap.put(i,i);
            }
            isFiltered = false;
        } else {
            isFiltered = true;
            // Matching is case-insensitive, using lowercase in the default locale.
            String prefixString = filter.toString().toLowerCase();

            ArrayList<String> values;
            synchronized (mLock) {
                values = new ArrayList<String>(mOriginalValues);
            }

            final int count = values.size();
            final ArrayList<String> newValues = new ArrayList<String>();

            for (int i = 0; i < count; i++) {
                final String value = values.get(i);
                final String valueText = value.toString().toLowerCase();

                boolean isMatched = false;

                // First, check whether the filter text matches the item completely or at
                // the beginning. Otherwise, separate the words and see if any of those
                // words start with the filter text.
                if (valueText.startsWith(prefixString)) {
                    newValues.add(value);
                    isMatched = true;
                } else {
                    // Splitting on single spaces yields empty words for runs of spaces, and these
                    // never match a non-empty prefix. Example: the filter "sta" matches "Oregon
                    // State" through its second word.
                    final String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    // Start at index 0, in case valueText starts with space(s)
                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(prefixString)) {
                            newValues.add(value);
                            isMatched = true;
                            break;
                        }
                    }
                }

                if (isMatched) {
                    // Records visible index to original index. Example: originals [Apple, Banana,
                    // Blueberry] with filter "b" give items [Banana, Blueberry] and the map {0→1,
                    // 1→2}.
                    filteredItemsMap.put(newValues.size()-1, i);
                }
            }

            items = newValues;
        }

        notifyDataSetInvalidated();
    }

    public void setChoicesListener(ChoicesListener choicesListener) {
        this.choicesListener = choicesListener;
    }

    public void setNonFilteredItemCheck(int position, boolean isChecked) {
        // position is an original-list index, not a visible one, and the listener receives that
        // same index.
        checkedStates.put(position, isChecked);
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.itemCheckedChanged(FilteredChoiceListAdapter.this, position, isChecked);
        }
    }

    public SparseBooleanArray getCheckedItems() {
        // Returns the live array, not a copy, so a caller's edits change the adapter's state.
        return checkedStates;
    }

    public void setCheckedItems(SparseBooleanArray checkedItems) {
        // A non-null argument is cloned, so the caller's array is not shared; null clears every
        // check.
        if (checkedItems == null)
            checkedStates.clear();
        else
            checkedStates = checkedItems.clone();

        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    public Object getNotFilteredItem(int realPosition) {
        return mOriginalValues.get(realPosition);
    }

    public long getNotFilteredItemId(int realPosition) {
        return realPosition;
    }

    /**
     * Turns a visible position into its original index, for example visible 1 into 2 in the "b"
     * example. getItemId uses it, so ids stay the same across filtering.
     */
    public int getItemRealPosition(int position) {
        int realPos = position;
        if (isFiltered) {
            realPos = filteredItemsMap.get(position);
        }
        return realPos;
    }

    @Override
    public long getItemId(int i) {
        return getItemRealPosition(i);
    }

    /**
     * Reuses convertView when one is given. The row's root view must itself be a TextView;
     * otherwise the cast fails and an IllegalStateException is thrown.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
                text = (TextView) view;
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        String item = (String) getItem(position);
        text.setText(item);

        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = createViewFromResource(position, convertView, parent, resource);
        // The parent is assumed to be a ListView, whose choice mode decides the click behavior.
        final ListView listView = (ListView) parent;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int realPos = filteredItemsMap.get(position);
                boolean oldChecked = checkedStates.get(realPos, false);
                // In single-choice mode, tapping an unchecked row first clears every check and
                // reports choicesListChanged, then checks this row. Tapping a checked row just
                // unchecks it.
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && !oldChecked) {
                    checkedStates.clear();
                    if (choicesListener != null) {
                        choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
                    }
                }

                setNonFilteredItemCheck(realPos, !oldChecked);
            }
        });

        int realPos = filteredItemsMap.get(position);
        boolean isChecked = checkedStates.get(realPos, false);
        // The state is pushed both into the ListView's checked positions, by visible index, and
        // into the Checkable row view, so a recycled view shows its current item's state.
        listView.setItemChecked(position, isChecked);
        Checkable checkable  = (Checkable) view.findViewById(android.R.id.text1);
        if (checkable != null) {
            checkable.setChecked(isChecked);
        }

        return view;
    }
}
