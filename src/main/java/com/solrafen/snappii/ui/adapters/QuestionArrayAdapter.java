package com.solrafen.snappii.ui.adapters;

import android.content.Context;

import com.solrafen.snappii.network.transferobjects.CommunityQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Community questions list: each row shows the question and when it was asked. Pages loaded
 * later are appended with addQuestions.
 */
public class QuestionArrayAdapter extends TwoLineArrayAdapter<CommunityQuestion> {

    public QuestionArrayAdapter(Context context) {
        // The adapter's own list can grow, as clear and addAll need.
        super(context, new ArrayList<CommunityQuestion>());
    }

    /**
     * Replaces the rows with the given questions.
     */
    public void setQuestions(List<CommunityQuestion> questions) {
        // Off so that clear and addAll do not each redraw the list; notifyDataSetChanged turns
        // notifying back on.
        setNotifyOnChange(false);
        clear();
        addAll(questions);
        notifyDataSetChanged();
    }

    public void addQuestions(List<CommunityQuestion> questions) {
        // addAll notifies by itself while notifying is on.
        addAll(questions);
    }

    @Override
    protected CharSequence getFirstLine(CommunityQuestion question) {
        return question.getText();
    }

    @Override
    protected CharSequence getSecondLine(CommunityQuestion question) {
        return question.getDate();
    }
}
