/*
 * Turns a long press on a row into a drag. The long-click listener calls startDrag with the last
 * touch Y, which both touch handlers record. startDrag sets dragMode and shows a snapshot of the
 * row in an ImageView added to the list's parent. From then on onInterceptTouchEvent claims every
 * event, and onTouchEvent sends moves to drag and everything else to stopDrag. stopDrag removes
 * the image, reports the stop, and on a release reports either a removal or a drop.
 */
package com.solrafen.snappii.ui.view.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging: a long press lifts the row, a copy of it
 * follows the finger, and releasing it over another row reports the move to the drop listener.
 * Releasing it beyond the left or right edge reports a removal instead.
 */
public class DragNDropListView extends ListView {

    private boolean dragMode = false;
    /**
     * Adapter position of the dragged row, or INVALID_POSITION when no drag is running; stopDrag
     * reports nothing while it is invalid.
     */
    private int startPosition = INVALID_POSITION;
    /**
     * Distance from the row's top to the touch point when the drag started, so the floating image
     * keeps that spot under the finger.
     */
    private int dragPointOffset;
    /**
     * Last touch point in list coordinates, written by both touch methods; the long-click callback
     * carries no coordinates, so startDrag reads these.
     */
    private int lastX;
    private int lastY;
    private View draggedItem;
    private ImageView dragImage;

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    public DragNDropListView(Context context) {
        super(context);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                startDrag(position, lastY);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Recorded even when no drag is running, so a long press that starts inside a row still
        // leaves a point for startDrag.
        lastX = (int) ev.getX();
        lastY = (int) ev.getY();
        // While dragging, intercepting takes the gesture away from the rows, so later events reach
        // onTouchEvent.
        if (dragMode) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        lastX = x;
        lastY = y;
        if (!dragMode) {
            return super.onTouchEvent(ev);
        }
        // Any action other than move or up, including cancel, ends the drag without reporting a
        // drop or removal.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                drag(x, y);
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(x, y, false);
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                stopDrag(x, y, true);
                break;
        }
        return true;
    }

    private void startDrag(int position, int y) {
        // getChildAt counts only laid-out children, so the position is shifted by the first
        // visible one: position 12 with first visible 10 is child 2. A null child starts no drag.
        int itemIndex = position - getFirstVisiblePosition();
        View item = getChildAt(itemIndex);
        if (item == null) {
            return;
        }
        dragMode = true;
        startPosition = position;
        // A touch at y 250 on a row whose top is 220 gives 30.
        dragPointOffset = y - item.getTop();
        draggedItem = item;

        // The floating copy is drawn from the row as it looks now.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, item.getWidth()), Math.max(1, item.getHeight()), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(bitmap));
        dragImage = new ImageView(getContext());
        dragImage.setImageBitmap(bitmap);
        dragImage.setAlpha(0.8f);
        // The image goes into the parent because ListView does not accept added children; with no
        // parent it is never shown.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.addView(dragImage, new ViewGroup.LayoutParams(item.getWidth(), item.getHeight()));
        }
        placeDragImage(lastX, y);

        if (dragListener != null) {
            dragListener.onStartDrag(item);
        }
        // Stops ancestors from intercepting the rest of the gesture, so a scrolling container
        // cannot take it over mid-drag.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void drag(int x, int y) {
        placeDragImage(x, y);
        if (dragListener != null) {
            dragListener.onDrag(x, y, this);
        }
        // Scrolls when the row is held near the top or bottom edge.
        int edge = getHeight() / 6;
        if (y < edge) {
            smoothScrollBy(-edge / 4, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 4, 50);
        }
    }

    private void placeDragImage(int x, int y) {
        if (dragImage != null) {
            // Only y follows the finger; the image stays at the list's left edge, and adding
            // getTop() turns list coordinates into parent coordinates.
            dragImage.setX(getLeft());
            dragImage.setY(getTop() + y - dragPointOffset);
        }
    }

    private void stopDrag(int x, int y, boolean cancelled) {
        dragMode = false;
        if (dragImage != null) {
            ViewGroup parent = (ViewGroup) dragImage.getParent();
            if (parent != null) {
                parent.removeView(dragImage);
            }
            dragImage = null;
        }
        if (dragListener != null && draggedItem != null) {
            dragListener.onStopDrag(draggedItem);
        }
        draggedItem = null;

        if (!cancelled && startPosition != INVALID_POSITION) {
            // An x outside the list counts as a removal only when a remove listener is set;
            // otherwise it falls through to a drop.
            if (removeListener != null && (x < 0 || x > getWidth())) {
                removeListener.onRemove(startPosition);
            } else {
                // Clamping x keeps a release beside the list on the row at that height;
                // pointToPosition still gives INVALID_POSITION over a gap or past the last row.
                int endPosition = pointToPosition(Math.max(0, Math.min(x, getWidth() - 1)), y);
                if (endPosition == INVALID_POSITION) {
                    // Above the list the drop goes to the first visible row, and anywhere else to
                    // the last one; with rows 10 to 18 visible, y -20 gives 10.
                    endPosition = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                // Releasing on the starting row reports nothing.
                if (dropListener != null && endPosition != INVALID_POSITION && endPosition != startPosition) {
                    dropListener.onDrop(startPosition, endPosition);
                }
            }
        }
        // Reset whether the drag was cancelled or not; invalidateViews then has every row redrawn.
        startPosition = INVALID_POSITION;
        invalidateViews();
    }
}
