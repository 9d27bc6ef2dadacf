// Stand-in for the vendored SwipeBack library's SwipeBackLayout (not in the first commit): a
// FrameLayout whose content can be dragged away from its drag edge (default TOP: dragged down).
// Let go past a third of the way, or flung that way, the content slides out and the activity
// finishes; otherwise it slides back. A drag that a view under the finger can scroll itself, or
// a pinch, is left to that view.
package com.pritator.swipeBack;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeBackLayout extends FrameLayout {

    public enum DragEdge {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    private static final float FINISH_FRACTION = 1f / 3f;

    private DragEdge dragEdge = DragEdge.TOP;
    private final ViewDragHelper dragHelper;
    private boolean childScrolls;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    private boolean horizontal() {
        return dragEdge == DragEdge.LEFT || dragEdge == DragEdge.RIGHT;
    }

    /** +1 when the content leaves towards the right or bottom, -1 towards the left or top. */
    private int sign() {
        return dragEdge == DragEdge.LEFT || dragEdge == DragEdge.TOP ? 1 : -1;
    }

    private int range() {
        return horizontal() ? getWidth() : getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            childScrolls = canScroll(this, (int) ev.getX(), (int) ev.getY());
        }
        if (childScrolls || ev.getPointerCount() > 1) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (childScrolls) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /** Whether a view under (x, y) could scroll against the drag direction, i.e. use the drag. */
    private boolean canScroll(View view, int x, int y) {
        int direction = -sign();
        if (view != this && (horizontal() ? view.canScrollHorizontally(direction) : view.canScrollVertically(direction))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int childX = x + view.getScrollX() - child.getLeft();
                int childY = y + view.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight()
                        && canScroll(child, childX, childY)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void finishActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getChildAt(0);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return horizontal() ? getWidth() : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return horizontal() ? 0 : getHeight();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return horizontal() ? clamp(left) : 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return horizontal() ? 0 : clamp(top);
        }

        private int clamp(int offset) {
            return sign() > 0 ? Math.max(0, Math.min(offset, range())) : Math.min(0, Math.max(offset, -range()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int offset = horizontal() ? releasedChild.getLeft() : releasedChild.getTop();
            float velocity = (horizontal() ? xvel : yvel) * sign();
            boolean out = Math.abs(offset) > range() * FINISH_FRACTION || velocity > dragHelper.getMinVelocity();
            int target = out ? range() * sign() : 0;
            dragHelper.settleCapturedViewAt(horizontal() ? target : 0, horizontal() ? 0 : target);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View child = getChildAt(0);
            if (state == ViewDragHelper.STATE_IDLE && child != null && range() > 0
                    && Math.abs(horizontal() ? child.getLeft() : child.getTop()) >= range()) {
                finishActivity();
            }
        }
    }
}
