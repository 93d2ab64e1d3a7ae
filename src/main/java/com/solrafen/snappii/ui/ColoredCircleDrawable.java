/*
 * Keeps the icon's bounds in step with its own: they are recomputed in onBoundsChange and
 * setInnerPadding, so draw only paints the circle and then the icon over it. Alpha and color
 * filter are passed to both the paint and the icon.
 */
package com.solrafen.snappii.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn on a filled circle of one color. The circle fills the bounds; the icon is drawn
 * inside it, inset by the inner padding on every side.
 */
public class ColoredCircleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable icon;
    private int innerPadding = 0;

    public ColoredCircleDrawable(int color, Drawable icon) {
        this.icon = icon;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setInnerPadding(int innerPadding) {
        this.innerPadding = innerPadding;
        // The drawable's bounds are not changing here, so the icon's inset is redone by hand.
        updateIconBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateIconBounds(bounds);
    }

    private void updateIconBounds(Rect bounds) {
        if (icon != null) {
            icon.setBounds(bounds.left + innerPadding, bounds.top + innerPadding,
                    bounds.right - innerPadding, bounds.bottom - innerPadding);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side: bounds of 100 by 60 give radius 30, centered, while
        // the icon still spans the full inset rectangle.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        if (icon != null) {
            icon.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle stay empty.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Icon size plus padding on both sides: a 24 px icon with padding 8 gives 40; -1 means no
        // intrinsic size when there is no icon.
        return icon != null ? icon.getIntrinsicWidth() + 2 * innerPadding : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return icon != null ? icon.getIntrinsicHeight() + 2 * innerPadding : -1;
    }
}
