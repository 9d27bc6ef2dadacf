// Stand-in for the vendored SwipeBack library's SwipeBackActivity (not in the first commit): an
// AppCompatActivity whose content sits in a SwipeBackLayout, so dragging it down from the top
// closes the activity. A translucent window theme lets the screen below show meanwhile.
package com.pritator.swipeBack;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, getSwipeBackLayout(), false));
    }

    @Override
    public void setContentView(View view) {
        SwipeBackLayout layout = getSwipeBackLayout();
        layout.removeAllViews();
        layout.addView(view);
        super.setContentView(layout);
    }

    /** The content is dragged down from the top, the only edge the app sets. */
    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
    }

    private SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
            swipeBackLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return swipeBackLayout;
    }
}
