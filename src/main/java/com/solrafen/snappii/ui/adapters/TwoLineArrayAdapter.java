/*
 * Turns each item into a two-line row for a list. Subclasses supply the two texts through
 * getFirstLine and getSecondLine. getView inflates the platform two-line row only when no recycled
 * view is passed in, and styles it only at that point. On every call it sets the row's background
 * by position and fills both texts.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

/**
 * A list whose rows show two lines in the app theme's list colours and font (the second at most
 * two lines high), on the theme's alternating row backgrounds.
 */
abstract class TwoLineArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * The layout given to the base class is not what getView below uses for rows, because getView
     * inflates its own.
     */
    TwoLineArrayAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_list_item_2, items);
    }

    protected abstract CharSequence getFirstLine(T item);

    protected abstract CharSequence getSecondLine(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is styled only when it was inflated, so it keeps the theme colours and
        // typeface that were in force at that moment.
        View rowView = convertView;
        AppTheme theme = SnappiiApplication.getAppTheme();
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView first = (TextView) rowView.findViewById(android.R.id.text1);
            first.setTextColor(theme.getListHeaderColor());
            first.setTypeface(StylingUtils.getAppTypeFace());
            TextView second = (TextView) rowView.findViewById(android.R.id.text2);
            second.setTextColor(theme.getListTextColor());
            second.setTypeface(StylingUtils.getAppTypeFace());
            second.setMaxLines(2);
        }
        // This runs on every call because a recycled row may carry the other parity's colour. For
        // example, position 3 gives 3 % 2 = 1, so the row gets the alternate background.
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));

        // Both texts are set on every call, whether the row is new or recycled.
        T item = getItem(position);
        ((TextView) rowView.findViewById(android.R.id.text1)).setText(getFirstLine(item));
        ((TextView) rowView.findViewById(android.R.id.text2)).setText(getSecondLine(item));
        return rowView;
    }
}
