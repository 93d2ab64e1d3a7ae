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
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Community questions list: each row shows the question and when it was asked. Pages loaded
 * later are appended with addQuestions.
 */
public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {

    public QuestionArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, new ArrayList<CommunityQuestion>());
    }

    /**
     * Replaces the rows with the given questions.
     */
    public void setQuestions(List<CommunityQuestion> questions) {
        setNotifyOnChange(false);
        clear();
        addAll(questions);
        notifyDataSetChanged();
    }

    public void addQuestions(List<CommunityQuestion> questions) {
        addAll(questions);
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

        CommunityQuestion question = getItem(position);
        ((TextView) rowView.findViewById(android.R.id.text1)).setText(question.getText());
        ((TextView) rowView.findViewById(android.R.id.text2)).setText(question.getDate());
        return rowView;
    }
}
