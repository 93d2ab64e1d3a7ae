package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Places each control's view at the position and size of its frame, as designed, and lets the
 * design give way where the content needs it: when a view grows taller than its frame (a label with
 * long text, a list showing all its rows), every view below it in the same column moves down by
 * the difference, and when a hidden control is marked to let others fill its space, the views
 * below move up into its place. The layout is as tall as its lowest view.
 */
public class ExpandableAbsoluteLayout extends ViewGroup {

    /**
     * On by default. Each added view lays the layout out at once.
     */
    private boolean autoLayoutEnabled = true;

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stops each added view from laying the whole layout out again; used while many views are
     * added in a row.
     */
    public void disableAutoLayout() {
        autoLayoutEnabled = false;
    }

    /**
     * Lays out once everything added since disableAutoLayout.
     */
    public void enableAutoLayout() {
        autoLayoutEnabled = true;
        requestLayout();
        invalidate();
    }

    /**
     * Adds a control's view at its frame. A frame size below zero fills the layout from the
     * frame's position on.
     */
    public void addView(SView sView) {
        // Every SView passed here must be a View, or this cast throws.
        View view = (View) sView;
        LayoutParams params = createLayoutParams(sView.getFrame());
        // Read from the app config by control id. False when there is no config or id.
        params.autoMoveIfHidden = isAutoMoveIfHidden(sView.getControlId());
        if (autoLayoutEnabled) {
            addView(view, params);
        } else {
            // addViewInLayout adds the view without asking for a layout. The batch is laid out
            // once by enableAutoLayout.
            addViewInLayout(view, -1, params, true);
        }
    }

    private static LayoutParams createLayoutParams(SnappiiFrame frame) {
        if (frame == null) {
            // Without a frame, the view wraps its content at 0,0.
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, false);
        }
        double width = frame.getWidth();
        double height = frame.getHeight();
        double left = frame.getLeft();
        double top = frame.getTop();
        // Frame values are rounded to whole pixels, so a width of 99.6 becomes 100.
        int w = width < 0 ? LayoutParams.MATCH_PARENT : (int) Math.round(width);
        int h = height < 0 ? LayoutParams.MATCH_PARENT : (int) Math.round(height);
        // Views added from frames are never overlays.
        return new LayoutParams(w, h, (int) Math.round(left), (int) Math.round(top), false);
    }

    private static boolean isAutoMoveIfHidden(String controlId) {
        Config config = SnappiiApplication.getConfig();
        if (config == null || controlId == null) {
            return false;
        }
        Control control = config.getControlById(controlId);
        return control != null && control.isAutoMoveIfHidden();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // -1 marks an unbounded side, which childSpec turns into UNSPECIFIED.
        int availableWidth = widthMode == MeasureSpec.UNSPECIFIED ? -1
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int availableHeight = heightMode == MeasureSpec.UNSPECIFIED ? -1
                : MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Gone views are not measured. baseHeight counts them as 0 unless their params fix a
            // height.
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(childSpec(lp.width, lp.x, availableWidth), childSpec(lp.height, lp.y, availableHeight));
        }

        // Runs after all children are measured, because shifts depend on measured heights.
        computeShifts();

        int right = 0;
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Overlays do not add to the layout's size.
            if (lp.overlay) {
                continue;
            }
            right = Math.max(right, lp.x + child.getMeasuredWidth());
            // The bottom includes the shift, so growth above makes the layout taller.
            bottom = Math.max(bottom, lp.y + lp.shift + child.getMeasuredHeight());
        }

        int width = resolveSize(right + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(bottom + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()), Math.max(height, getSuggestedMinimumHeight()));
    }

    private static int childSpec(int size, int position, int available) {
        // A fixed size is exact, even when it exceeds the space left.
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        // With an unbounded parent, the child chooses its own size.
        if (available < 0) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // For example, 320 available at x = 20 leaves 300. MATCH_PARENT takes exactly that, while
        // WRAP_CONTENT may take less. A view placed past the edge gets 0.
        int rest = Math.max(0, available - position);
        return MeasureSpec.makeMeasureSpec(rest, size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    /**
     * Works out, top to bottom, how far each view moves from its frame position: as far as the
     * nearest views above it in its column moved, plus how much those grew, or up into the place
     * of a hidden view that lets others fill its space.
     */
    private void computeShifts() {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Reset on every pass, so shifts from an earlier measure do not add up.
            lp.shift = 0;
            if (!lp.overlay) {
                children.add(child);
            }
        }
        // Collections.sort is stable, so views with equal y keep their child order.
        Collections.sort(children, new Comparator<View>() {
            @Override
            public int compare(View lhs, View rhs) {
                return Integer.compare(((LayoutParams) lhs.getLayoutParams()).y, ((LayoutParams) rhs.getLayoutParams()).y);
            }
        });

        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The lowest frame bottom among views that end at or above this view's top and share
            // part of its column.
            int nearestBottom = Integer.MIN_VALUE;
            for (int j = 0; j < i; j++) {
                LayoutParams above = (LayoutParams) children.get(j).getLayoutParams();
                int aboveBottom = above.y + baseHeight(children.get(j));
                // Frame bottoms are compared, not grown ones. A view that overlaps this one
                // vertically is not counted as above it.
                if (aboveBottom <= lp.y && overlapsHorizontally(children.get(j), child)) {
                    nearestBottom = Math.max(nearestBottom, aboveBottom);
                }
            }
            // Nothing above in its column, so the view stays at its frame position.
            if (nearestBottom == Integer.MIN_VALUE) {
                continue;
            }
            boolean found = false;
            int shift = 0;
            for (int j = 0; j < i; j++) {
                View aboveView = children.get(j);
                LayoutParams above = (LayoutParams) aboveView.getLayoutParams();
                int aboveBottom = above.y + baseHeight(aboveView);
                if (aboveBottom == nearestBottom && overlapsHorizontally(aboveView, child)) {
                    int candidate;
                    if (aboveView.getVisibility() == GONE) {
                        // A hidden view that lets others fill its space pulls this view up by the
                        // gap between their tops. For example, above.y 100, child y 150,
                        // above.shift 0 gives -50, so the child moves to 100. Otherwise the child
                        // keeps the gap and takes the same shift.
                        candidate = above.autoMoveIfHidden ? above.shift - (lp.y - above.y) : above.shift;
                    } else {
                        // For example, a frame height of 40, a measured height of 100 and
                        // above.shift 10 give 70.
                        candidate = above.shift + aboveView.getMeasuredHeight() - baseHeight(aboveView);
                    }
                    // When several views end at that same bottom, the largest shift wins.
                    shift = found ? Math.max(shift, candidate) : candidate;
                    found = true;
                }
            }
            lp.shift = shift;
        }
    }

    private static int baseHeight(View view) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // Negative for MATCH_PARENT or WRAP_CONTENT. Such views then use their measured height, so
        // they never count as grown.
        if (lp.baseHeight >= 0) {
            return lp.baseHeight;
        }
        return view.getVisibility() == GONE ? 0 : view.getMeasuredHeight();
    }

    private boolean overlapsHorizontally(View a, View b) {
        LayoutParams la = (LayoutParams) a.getLayoutParams();
        LayoutParams lb = (LayoutParams) b.getLayoutParams();
        // A view without a fixed width is treated as reaching the right edge.
        int aRight = la.width >= 0 ? la.x + la.width : Integer.MAX_VALUE;
        int bRight = lb.width >= 0 ? lb.x + lb.width : Integer.MAX_VALUE;
        // Edges that only touch do not overlap. For example, a view at 0..100 and one at x = 100
        // are in different columns.
        return la.x < bRight && lb.x < aRight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childLeft = left + lp.x;
            // The frame position plus the shift from the last measure.
            int childTop = top + lp.y + lp.shift;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    @Override
    public void requestLayout() {
        // While views are added in a batch nothing is laid out; enableAutoLayout lays out once.
        if (autoLayoutEnabled) {
            super.requestLayout();
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params are converted through generateLayoutParams before use.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, false);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            LayoutParams source = (LayoutParams) p;
            // Copies x, y and overlay. autoMoveIfHidden starts false, and baseHeight comes from
            // the height.
            return new LayoutParams(source.width, source.height, source.x, source.y, source.overlay);
        }
        // Params from elsewhere are placed at 0,0.
        return new LayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Not a scrolling container, so a pressed state shows at once.
        return false;
    }

    /**
     * Position and size of a view in the layout. x and y are the frame position; the frame height
     * the view was added with is remembered, so the layout knows how much the view grew since.
     * An overlay view (a map shown full screen) is drawn at its position over the others and
     * neither moves nor moves them.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public boolean overlay;
        /**
         * Set in addView from the control's config.
         */
        boolean autoMoveIfHidden;
        /**
         * The frame height at creation. It is negative for MATCH_PARENT or WRAP_CONTENT.
         */
        int baseHeight;
        /**
         * Recomputed on every measure. It is negative when views move up into a hidden view's
         * place.
         */
        int shift;

        public LayoutParams(int width, int height, int x, int y, boolean overlay) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.overlay = overlay;
            this.baseHeight = height;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Params from XML start at x = 0, y = 0.
            this.baseHeight = height;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            this.baseHeight = height;
        }
    }
}
