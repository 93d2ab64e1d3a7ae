/*
 * Stand-in for the color picker view library (afzkl.development.colorpickerview), which no registry
 * serves: a checkerboard of light and dark squares of the given size, drawn under a translucent
 * color so its transparency shows.
 */
package afzkl.development.colorpickerview.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {

    private final int rectangleSize;
    private final Paint light = new Paint();
    private final Paint dark = new Paint();

    public AlphaPatternDrawable(int rectangleSize) {
        this.rectangleSize = Math.max(1, rectangleSize);
        light.setColor(0xffffffff);
        dark.setColor(0xffcbcbcb);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Rect square = new Rect();
        for (int top = bounds.top, row = 0; top < bounds.bottom; top += rectangleSize, row++) {
            for (int left = bounds.left, column = 0; left < bounds.right; left += rectangleSize, column++) {
                square.set(left, top, Math.min(left + rectangleSize, bounds.right),
                        Math.min(top + rectangleSize, bounds.bottom));
                canvas.drawRect(square, (row + column) % 2 == 0 ? light : dark);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException("Alpha is not supported by this drawable.");
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        throw new UnsupportedOperationException("ColorFilter is not supported by this drawable.");
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
