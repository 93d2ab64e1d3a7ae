/*
 * View helpers for screenshots, touch handling in nested scrolls, list height measurement,
 * replacing views in their parent, offscreen rendering to bitmaps, reflective text localization
 * and color blending. All methods are static on a class that cannot be instantiated. Screenshots
 * always go to the same screenshot.png path in the app's cache directory, so each one overwrites
 * the last.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class ViewUtils {
    private static final String TAG = ViewUtils.class.getName();

    private ViewUtils() {
    }

    /**
     * Reads the view's drawing cache, which is enabled just for this call and disabled again in
     * finally. The file is returned even when writing failed; the error is only logged.
     */
    public static File makeScreenShot(View view) {
        String mPath = getScreenShotPath();

        view.setDrawingCacheEnabled(true);

        Bitmap bitmap = view.getDrawingCache();

        File imageFile = new File(mPath);

        try {
            OutputStream fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);

            fout.flush();
            fout.close();

        } catch (FileNotFoundException exc) {
            Log.e(TAG, "On screnshot save", exc);
        } catch (IOException exc) {
            Log.e(TAG, "On screnshot save", exc);
        } finally {
            view.setDrawingCacheEnabled(false);
        }

        return imageFile;
    }

    public static String getScreenShotPath() {
        File screenshotFile = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), "screenshot.png");
        return screenshotFile.getAbsolutePath();
    }

    /**
     * Down and move events ask the parent not to intercept, so an inner scrolling view keeps the
     * gesture. Up and cancel give interception back to the parent.
     */
    public static void processInnerScroll(View view, MotionEvent event) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Disallow the touch request for parent scroll on touch of
                // child view
                parent.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Allow the touch request for parent scroll on touch of child
                // view
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    /**
     * Measures position 0 as a header and position 1 as a sample row, and assumes every other row
     * has that height. Count 5, header 120, row 80 and divider 2 give 120 + 80*4 + 2*4 = 448. With
     * a single item only the header height is counted.
     */
    public static int measureListWithHeader(ListView listView) {
        int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int headerHeight = 0;
            int rowHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            if (adapter.getCount() > 0) {
                View headerView = adapter.getView(0, null, listView);
                headerView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                headerHeight = headerView.getMeasuredHeight();
            }
            if (adapter.getCount() > 1) {
                View rowView = adapter.getView(1, null, listView);
                rowView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                rowHeight = rowView.getMeasuredHeight();
            }
            totalHeight = headerHeight + (rowHeight * (adapter.getCount() - 1)) + listView.getDividerHeight()
                    * (adapter.getCount() - 1);
        }
        return totalHeight;
    }

    public static ViewGroup getParent(View view) {
        return (ViewGroup) view.getParent();
    }

    public static void removeView(View view) {
        ViewGroup parent = getParent(view);
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Index and layout params are read before removal so the new view takes the old view's slot.
     * newView is first removed from any current parent, because addView throws if the child
     * already has one.
     */
    public static void replaceView(View currentView, View newView) {
        ViewGroup parent = getParent(currentView);
        if (parent == null) {
            return;
        }
        final int index = parent.indexOfChild(currentView);
        final ViewGroup.LayoutParams lp = currentView.getLayoutParams();
        removeView(currentView);
        removeView(newView);
        parent.addView(newView, index, lp);
    }

    /**
     * A thread with no Looper gets null from myLooper and so reports false.
     */
    public static boolean isInUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int getSelectableBackgroundResId(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    /**
     * setBackground exists only from API 16, so older devices use the deprecated call.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Measures at exactly the frame size, with fractions truncated (200.7 x 100 gives 200x100),
     * lays the view out at the origin and draws it into an ARGB_8888 bitmap. requestLayout
     * afterwards lets the view be laid out again later. A zero width or height makes createBitmap
     * throw.
     */
    public static Bitmap getBitmapFromInvisibleView(View v, SnappiiFrame frame) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec((int) frame.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec((int) frame.getHeight(), View.MeasureSpec.EXACTLY);
        v.measure(widthSpec, heightSpec);

        Bitmap resultBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(canvas);
        v.requestLayout();

        return resultBitmap;
    }

    // Sets the localized text on any child view that has a setText(CharSequence) method
    public static View localizeView(View baseView, int fieldId, String localizeKey) {

        View view = baseView.findViewById(fieldId);

        // If the lookup fails, for example when the id is not found or the view has no
        // setText(CharSequence), the error is only logged and the view, which may be null, is
        // still returned.
        try {
            Class cls = view.getClass();
            Method method = cls.getMethod("setText", new Class[] { CharSequence.class });

            String strLocalValue = Utils.getLocalString(localizeKey);
            method.invoke(view, new Object[] { strLocalValue });
        } catch (Exception exc) {
            Log.e("ERROR_LOCALIZE", exc.getMessage(), exc);
        }

        return view;
    }

    /**
     * Blends each channel linearly: factor 0.4 of red 255 over a background red of 0 gives 102.
     * Clamping to 0..255 keeps factors outside 0..1 from producing invalid channels; the result is
     * always opaque.
     */
    public static int adjustAlpha(int exactColor, int backgroundColor, float factor) {
        int red = (int) (Color.red(backgroundColor) * (1 - factor) + Color.red(exactColor) * factor);
        int green = (int) (Color.green(backgroundColor) * (1 - factor) + Color.green(exactColor) * factor);
        int blue = (int) (Color.blue(backgroundColor) * (1 - factor) + Color.blue(exactColor) * factor);

        red = Math.min(255, red >= 0 ? red : 0);
        green = Math.min(255, green >= 0 ? green : 0);
        blue = Math.min(255, blue >= 0 ? blue : 0);

        return Color.rgb(red, green, blue);
    }

    /**
     * Hiding uses GONE, so the view also gives up its layout space.
     */
    public static void setVisible(View view, boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
    }

    /**
     * INVISIBLE and GONE both return false.
     */
    public static boolean isVisible(View progressBar) {
        return progressBar.getVisibility() == View.VISIBLE;
    }
}
