/*
 * Shows a text value for one configured label control. createView applies the label's alignment,
 * font size, colour and typeface once. It then decides whether the label may grow: a resizable
 * label gets the frame height as its minimum, while a fixed one is limited to the lines that fit
 * in the frame and ends with an ellipsis. setValue stores a copy of the value and shows its text.
 * For resizable labels with no linked control, it also re-measures the view at the frame width and
 * writes the measured height into the layout params.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SLabelView extends TextView implements SView<SValue> {

    protected String controlId;
    private SnappiiFrame frame;
    private SValue value;
    /**
     * Set only in createView: true unless the caller turned resizing off or the label belongs to a
     * button.
     */
    private boolean resizable;

    public SLabelView(Context context) {
        super(context);
    }


    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        // A null value is replaced by a new SValue for this control, so getValue returns non-null
        // after any setValue call.
        if(value != null) {
            this.value = value.clone(getControlId());
        } else {
            this.value = new SValue(getControlId());
        }
        setText(this.value.getTextValue());
        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    private boolean needAdjustHeight() {
        Label control = (Label) SnappiiApplication.getConfig().getControlById(controlId);
        // Height is adjusted only for resizable labels whose config has no linked control id,
        // whether that id is null or empty.
        return resizable && ! StringUtils.isNotEmpty(control.getLinkedControlId());
    }

    private void adjustHeight() {
        ViewParent parent = getParent();
        // Without a parent there are no layout params to update, so the height stays as it is
        // until a later setValue.
        if (parent != null) {
            // Width is fixed to the rounded frame width. A height spec of 0 is UNSPECIFIED, so the
            // text reports the full height it needs; that becomes the layout height before the
            // parent is asked to lay out again.
            measure(MeasureSpec.makeMeasureSpec((int)Math.round(frame.getWidth()),MeasureSpec.EXACTLY), 0);
            getLayoutParams().height = getMeasuredHeight();
            parent.requestLayout();
        }
    }

    public static SLabelView createView(Context context, Label label, boolean noResize) {
        SLabelView view = new SLabelView(context);

        view.setControlId(label.getControlId());

        String textAlignment = label.getTextAlignment();
        if ("left".equals(textAlignment)) {
            view.setGravity(Gravity.LEFT);
        } else if ("right".equals(textAlignment)) {
            view.setGravity(Gravity.RIGHT);
        } else if ("center".equals(textAlignment)) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // Unknown or missing alignment values fall back to left.
            view.setGravity(Gravity.LEFT);
        }

        // TextView adds TOP when no vertical gravity is set, so drop it before combining
        String verticalAlignment = label.getVerticalAlign();
        if ("top".equals(verticalAlignment)) {
            view.setGravity((view.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP);
        } else if ("middle".equals(verticalAlignment)) {
            // "middle" is applied as FILL_VERTICAL.
            view.setGravity((view.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.FILL_VERTICAL);
        } else if ("bottom".equals(verticalAlignment)) {
            view.setGravity((view.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.BOTTOM);
        } else {
            view.setGravity((view.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP);
        }

        SnappiiFrame frame = label.getFrame();
        float fontSize;
        double fontSizeFromConfig = label.getFontSize();
        // The configured size is used only when it is smaller than the frame height; otherwise the
        // text is capped at 90% of that height. For example, font 50 in a 40px frame gives 36px,
        // and sizes are set in raw pixels.
        if (fontSizeFromConfig < frame.getHeight()) {
            fontSize = (float) fontSizeFromConfig;
        } else {
            fontSize = (float) (frame.getHeight() * 0.9f);
        }

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        view.setTextColor(label.getColor());

        String fontName = label.getCustomFontName();
        // An empty custom font name falls back to the theme's global font, with Verdana passed as
        // the alternative typeface.
        if(StringUtils.isEmpty(fontName)) {
            fontName = SnappiiApplication.getAppTheme().getGlobalFont();
        }
        view.setTypeface(StylingUtils.getTypeFaceOneOf(fontName, "Verdana"));

        view.resizable = !noResize && !label.isForButton();

        view.setFrame(label.getFrame());
        if(view.resizable) {
            view.setMinHeight((int) label.getFrame().getHeight());
        } else {
            double doubleFrameHeight = label.getFrame().getHeight();
            double lineHeight = view.getLineHeight();
            // This is the number of lines that fit the frame, rounded down with a minimum of one:
            // a 50px frame with an 18px line height gives 2 lines.
            int lines = (int) Math.floor(doubleFrameHeight / lineHeight);
            if(lines <= 0) {
                lines = 1;
            }
            view.setLines(lines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }


        return view;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
//        This view currently doesn't support sending events
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

}
