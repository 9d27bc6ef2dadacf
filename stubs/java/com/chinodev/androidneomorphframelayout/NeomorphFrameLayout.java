// Stand-in for the neumorphic FrameLayout (the library is not served here): a FrameLayout whose
// outer shadow is its elevation.
package com.chinodev.androidneomorphframelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NeomorphFrameLayout extends FrameLayout {

    private static final float OUTER_SHADOW_DP = 4f;

    public NeomorphFrameLayout(Context context) {
        super(context);
    }

    public NeomorphFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShadowOuter() {
        setElevation(OUTER_SHADOW_DP * getResources().getDisplayMetrics().density);
    }

    public void setShadowNone() {
        setElevation(0f);
    }
}
