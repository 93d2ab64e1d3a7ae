/*
 * Draws a solid block of a single colour across its whole area as a separator; it holds no value
 * and ignores listeners. init creates the paint from the styled attribute colour. setColor, which
 * createView calls with the control's colour, then replaces the paint colour and requests a
 * redraw.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solrafen.snappii.R;
import com.solrafen.snappii.config.controls.SectionBreaker;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

public class SSectionBreakerView extends View implements SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;

    public SSectionBreakerView(Context context) {
        super(context);
        // No attribute set is passed, so init uses its default colour until setColor is called.
        init(context, null, 0);
    }

    public static SView createView(Context context, SectionBreaker control) {
        SSectionBreakerView result = new SSectionBreakerView(context);
        result.setFrame(control.getFrame());
        result.setControlId(control.getControlId());
        result.setColor(control.getColor());
        return result;
    }

    /**
     * This goes through initDrawable, which updates the shared paint and invalidates the view so
     * the new colour is drawn.
     */
    public void setColor(int color) {
        this.color = color;
        initDrawable(this.color);
    }

    private int color;
    private Paint paint;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawPaint fills the whole canvas clip with the paint, so the block covers the view's
        // full size.
        canvas.drawPaint(paint);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        paint = new Paint();
        // The TypedArray is recycled right after the colour is read from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SSectionBreakerView,
                defStyle, 0);
        // Index 0 is the first attribute of the styleable; the default 0x000000 has zero alpha and
        // so draws as transparent.
        color = a.getColor(0, 0x000000);
        a.recycle();
        initDrawable(color);
    }

    private void initDrawable(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        invalidate();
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
        // This always returns null and setValue ignores its argument, so the breaker takes no part
        // in form values.
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // do nothing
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
        //event has no sense here
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
