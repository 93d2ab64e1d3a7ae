/*
 * Rebuilds the legend from scratch on each setItems call. Every LegendItem becomes a horizontal
 * entry made of a coloured square and a TextView, and each entry is added to the FlowLayout.
 * setTextStyle only affects entries built after it, so it must be called before setItems for the
 * style to apply.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.ui.view.FlowLayout;

import java.util.List;

/**
 * Legend under a chart: a colour swatch and a title for each drawn series or slice, wrapped into
 * as many rows as needed.
 */
public class SChartLegendView extends FlowLayout {

    /**
     * The text is opaque black until setTextStyle sets it. A size of zero keeps the TextView's
     * default text size.
     */
    private int textColor = 0xFF000000;
    private float textSizePx = 0;

    public SChartLegendView(Context context) {
        super(context);
    }

    public void setTextStyle(int textColor, float textSizePx) {
        this.textColor = textColor;
        this.textSizePx = textSizePx;
    }

    public void setItems(List<LegendItem> items) {
        // Old entries are removed first, so each draw replaces the legend instead of adding to it.
        // A null list leaves the legend empty.
        removeAllViews();
        if (items == null) {
            return;
        }
        // Sizes scale with screen density. At density 2 the swatch is 24 pixels square and the
        // margins are 8 pixels.
        float density = getResources().getDisplayMetrics().density;
        int swatchSize = (int) (12 * density);
        int margin = (int) (4 * density);
        for (LegendItem item : items) {
            LinearLayout entry = new LinearLayout(getContext());
            entry.setOrientation(LinearLayout.HORIZONTAL);
            entry.setGravity(Gravity.CENTER_VERTICAL);

            View swatch = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(item.getColor());
            swatch.setBackground(shape);
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            swatchParams.rightMargin = margin;
            entry.addView(swatch, swatchParams);

            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextColor(textColor);
            if (textSizePx > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
            entry.addView(title);

            MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The right margin is doubled, so each entry has more space after it than before it.
            // At density 2 that is 8 pixels on the left and 16 on the right.
            params.setMargins(margin, margin, margin * 2, margin);
            addView(entry, params);
        }
    }

    /**
     * A legend entry: the colour it is drawn in and its title.
     */
    public static class LegendItem {
        private final int color;
        private final String title;

        public LegendItem(int color, String title) {
            this.color = color;
            this.title = title;
        }

        public int getColor() {
            return color;
        }

        public String getTitle() {
            return title;
        }
    }
}
