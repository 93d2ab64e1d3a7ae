/*
 * Builds each review row in code as a vertical stack of a read-only star bar, an author-and-date
 * line and the review text, and keeps the three views in a holder stored as the row's tag. A
 * recycled row keeps its views and only has its background, rating and texts set again, so getView
 * writes every value a row shows on each call.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reviews of a business: each row shows the rating as stars, who wrote the review and when, and
 * the review text.
 */
public class ReviewArrayAdapter extends ArrayAdapter<BusinessReviews.Review> {

    public ReviewArrayAdapter(Context context, List<BusinessReviews.Review> reviews) {
        super(context, 0, reviews);
    }

    /**
     * Holds the row's three views so a recycled row can be filled without searching its children.
     */
    private static class ViewHolder {
        RatingBar rating;
        TextView author;
        TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AppTheme theme = SnappiiApplication.getAppTheme();
        ViewHolder holder;
        if (rowView == null) {
            Context context = getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = Utils.getPixelsFromDp(context, 8);
            layout.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            // Uses the small system star style, with five stars in half-star steps; the indicator
            // flag makes the bar display-only, so taps cannot change a review's rating.
            holder.rating = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
            holder.rating.setNumStars(5);
            holder.rating.setStepSize(0.5f);
            holder.rating.setIsIndicator(true);
            layout.addView(holder.rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            holder.author = new TextView(context);
            holder.author.setTextColor(theme.getListHeaderColor());
            holder.author.setTypeface(StylingUtils.getAppTypeFace());
            layout.addView(holder.author);

            holder.text = new TextView(context);
            holder.text.setTextColor(theme.getListTextColor());
            holder.text.setTypeface(StylingUtils.getAppTypeFace());
            layout.addView(holder.text);

            layout.setTag(holder);
            rowView = layout;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Set on every bind because a recycled row may have sat at the other parity: even
        // positions take the list background and odd ones the alternate colour.
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));

        BusinessReviews.Review review = getItem(position);
        holder.rating.setRating((float) review.getRating());
        // defaultString turns a missing author into an empty string, so the join below never
        // prints "null".
        String author = StringUtils.defaultString(review.getAuthor());
        // Author A and date D give "A, D"; no author gives "D"; a blank date leaves just the
        // author, which may be empty.
        if (StringUtils.isNotBlank(review.getDate())) {
            author = StringUtils.isBlank(author) ? review.getDate() : author + ", " + review.getDate();
        }
        holder.author.setText(author);
        holder.text.setText(review.getText());
        return rowView;
    }
}
