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
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

/**
 * Responses to a community question: each row shows the response and when it was given.
 */
public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {

    public ResponseArrayAdapter(Context context, List<CommunityResponse> responses) {
        super(context, android.R.layout.simple_list_item_2, responses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AppTheme theme = SnappiiApplication.getAppTheme();
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView text = (TextView) rowView.findViewById(android.R.id.text1);
            text.setTextColor(theme.getListHeaderColor());
            text.setTypeface(StylingUtils.getAppTypeFace());
            TextView date = (TextView) rowView.findViewById(android.R.id.text2);
            date.setTextColor(theme.getListTextColor());
            date.setTypeface(StylingUtils.getAppTypeFace());
        }
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));

        CommunityResponse response = getItem(position);
        ((TextView) rowView.findViewById(android.R.id.text1)).setText(response.getText());
        ((TextView) rowView.findViewById(android.R.id.text2)).setText(response.getDate());
        return rowView;
    }
}
