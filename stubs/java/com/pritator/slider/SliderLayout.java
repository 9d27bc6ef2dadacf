/*
 * The app's addition to the served slider's SliderLayout: an indicator set while a page change is being
 * delivered (the walkthrough does so from onPageSelected) is attached right after that delivery, since
 * the served pager's listener list may not change while it is walked.
 */
package com.pritator.slider;

import android.content.Context;
import android.util.AttributeSet;
import com.daimajia.slider.library.Indicators.PagerIndicator;

public class SliderLayout extends com.daimajia.slider.library.SliderLayout {
    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The served transformers, reachable under this class's name as the app names them. */
    public static final class Transformer {
        public static final com.daimajia.slider.library.SliderLayout.Transformer Accordion =
                com.daimajia.slider.library.SliderLayout.Transformer.Accordion;
    }

    @Override
    public void setCustomIndicator(final PagerIndicator indicator) {
        post(() -> SliderLayout.super.setCustomIndicator(indicator));
    }
}
