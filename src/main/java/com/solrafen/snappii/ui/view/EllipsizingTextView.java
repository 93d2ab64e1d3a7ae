/*
 * Keeps the full text apart from what is displayed. On the first draw after the text, size, line
 * spacing or line limit changes, it lays the full text out again and shows a shortened copy ending
 * in an ellipsis when the text needs more lines than allowed.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ends multiline text cut off by its maximum line count with an ellipsis, which a
 * plain TextView does only for a single line.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    private CharSequence fullText;
    private int maxLines;
    /**
     * Tells an unset limit apart from a set one, so getMaxLines gives -1 until setMaxLines is
     * called.
     */
    private boolean maxLinesSet;
    private boolean isStale = false;
    /**
     * Set while resetText puts the shortened text in, so onTextChanged does not take it for new
     * full text.
     */
    private boolean programmaticChange = false;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        maxLinesSet = true;
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        return maxLinesSet ? maxLines : -1;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            fullText = text != null ? text.toString() : "";
            isStale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isStale = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        isStale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        isStale = false;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // With no positive line limit, or before the view has a width, the text is left as it is.
        if (maxLines <= 0 || width <= 0) {
            return;
        }
        String workingText = fullText.toString();
        Layout layout = createWorkingLayout(workingText, width);
        if (layout.getLineCount() > maxLines) {
            // Cut to the end of the last allowed line, then drop words until the ellipsis fits.
            workingText = workingText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
            while (workingText.length() > 0
                    && createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > maxLines) {
                int lastSpace = workingText.lastIndexOf(' ');
                // Drops the last word; with no space after the first character, one character goes
                // instead, so the text gets shorter on every pass and the loop ends.
                workingText = lastSpace > 0
                        ? workingText.substring(0, lastSpace).trim()
                        : workingText.substring(0, workingText.length() - 1);
            }
            workingText = workingText + ELLIPSIS;
        }
        // The text is set only when it differs, so a draw with nothing new to cut does not set the
        // text again.
        if (!workingText.equals(getText().toString())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
    }

    private Layout createWorkingLayout(String workingText, int width) {
        return new StaticLayout(workingText, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), false);
    }
}
