// Stand-in for the vendored SwipeBack library's SwipeBackLayout (not in the first commit): a
// FrameLayout whose content can be dragged down from its top edge, the one edge the app uses.
// Let go past a third of the way, or flung down, the content slides out and the activity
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
        TOP
    }

    private static final float FINISH_FRACTION = 1f / 3f;

    private final ViewDragHelper dragHelper;
    private boolean childScrolls;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            childScrolls = canScrollUp(this, (int) ev.getX(), (int) ev.getY());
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

    /** Whether a view under (x, y) could scroll up, i.e. use a downward drag itself. */
    private boolean canScrollUp(View view, int x, int y) {
        if (view != this && view.canScrollVertically(-1)) {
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
                        && canScrollUp(child, childX, childY)) {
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
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, Math.min(top, getHeight()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean out = releasedChild.getTop() > getHeight() * FINISH_FRACTION || yvel > dragHelper.getMinVelocity();
            dragHelper.settleCapturedViewAt(0, out ? getHeight() : 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View child = getChildAt(0);
            if (state == ViewDragHelper.STATE_IDLE && child != null && getHeight() > 0
                    && child.getTop() >= getHeight()) {
                finishActivity();
            }
        }
    }
}
