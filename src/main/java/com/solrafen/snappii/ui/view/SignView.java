/*
 * Captures a finger-drawn signature into an off-screen bitmap. The bitmap and its canvas are
 * created on the first draw at the view's size. Until then touches are refused, and setBitmap and
 * clearAll cannot run. A stroke grows in currentPath while the finger moves and is painted onto
 * the bitmap when the finger lifts. onDraw shows the bitmap with the live stroke on top.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.utils.ViewUtils;

public class SignView extends View {

    private Canvas canvasBmp;
    private Bitmap bmp;
    private Paint paint;
    private Path currentPath;
    private boolean isTransparentBackground = false;
    private Bitmap initialBitmap;

    public SignView(Context context) {
        super(context);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);
        Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        currentPath = new Path();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no canvas yet, returning false refuses the gesture, so no later events of it arrive
        // here.
        if (canvasBmp == null) {
            return false;
        }

        ViewUtils.processInnerScroll(this, ev);
        float xPos = ev.getX();
        float yPos = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath.moveTo(xPos, yPos);
                // The one-pixel segment makes a tap with no movement still leave a dot.
                currentPath.lineTo(xPos + 1, yPos + 1);
                break;
            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(xPos, yPos);
                break;
            case MotionEvent.ACTION_UP:
                // Only on lift is the stroke committed to the bitmap; it is then reset so the next
                // stroke starts fresh.
                canvasBmp.drawPath(currentPath, paint);
                currentPath.reset();
                break;
        }
        invalidate();
        return true;
    }

    protected void onDraw(Canvas canvas) {
        if (bmp != null) {
            canvas.drawBitmap(bmp, 0, 0, null);
        } else {
            Log.d("SignView", "Sign view layout start");
            // Needs a laid-out size, because createBitmap throws on a zero width or height.
            bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvasBmp = new Canvas(bmp);
            canvasBmp.drawColor(Color.TRANSPARENT);
            // Paints the background, either white or cleared, before anything is drawn.
            clearAll();
            Log.d("SignView", "Sign view layout finish");
        }
        canvas.drawPath(currentPath, paint);
    }

    public Bitmap getBitmap() {
        // Returns a separate bitmap; bmp must exist, so this works only after the first draw.
        return Bitmap.createBitmap(bmp);
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public int getColor() {
        return paint.getColor();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Paint mPaint = new Paint();
            mPaint.setDither(true);
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(false);
            // The source is stretched to the full bitmap size, so a different aspect ratio
            // distorts it.
            canvasBmp.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), mPaint);
            initialBitmap = bitmap;
            invalidate();
        } else {
            initialBitmap = null;
        }
    }

    public void clearAll() {
        if (isTransparentBackground) {
            // CLEAR sets every pixel to fully transparent instead of blending a color over them.
            canvasBmp.drawColor(0, PorterDuff.Mode.CLEAR);
        } else {
            // A local paint is used so the stroke paint's width and color stay unchanged.
            Paint paint = new Paint();
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);
            canvasBmp.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
        }
        currentPath.reset();
        invalidate();
    }

    public void clearCurrent() {
        // With no initial bitmap, dropping bmp makes the next onDraw build a fresh blank one;
        // otherwise the initial image is drawn again over the current strokes.
        if (initialBitmap == null) {
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
            requestLayout();
            invalidate();
        } else {
            setBitmap(initialBitmap);
        }
    }

    public void setTransparentBackground(boolean transparent) {
        isTransparentBackground = transparent;
    }

}
