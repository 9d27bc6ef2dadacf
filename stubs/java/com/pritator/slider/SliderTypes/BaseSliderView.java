// The app's additions to the served slider's slide types (com.daimajia.slider:library):
// a slide base that keeps daimajia's BaseSliderView (so SliderLayout.addSlider takes it) and adds
// the walkthrough's title, short description, logo and line images, colours, line visibility and
// a Skip listener. The chained setters return this type so WalkThroughActivity's chain compiles.
package com.pritator.slider.SliderTypes;

import android.content.Context;

public abstract class BaseSliderView extends com.daimajia.slider.library.SliderTypes.BaseSliderView {

    // Kotlin does not reach daimajia's nested ScaleType through this subclass, so the value the
    // activity passes is mirrored here and handed on by name.
    public enum ScaleType {
        FitCenterCrop
    }

    public interface OnSkipClickListener {
        void onSkipClick();
    }

    protected String mTitle;
    protected String mShortDescription;
    protected int mLogoImage;
    protected int mLineImage;
    protected int mBackgroundColor;
    protected int mLineBackgroundColor;
    protected int mSkipColor;
    protected int mTextColor;
    protected int mLineVisibility;
    protected OnSkipClickListener mOnSkipClickListener;

    protected BaseSliderView(Context context) {
        super(context);
    }

    @Override
    public BaseSliderView description(String description) {
        super.description(description);
        return this;
    }

    @Override
    public BaseSliderView image(int res) {
        super.image(res);
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        super.setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.valueOf(type.name()));
        return this;
    }

    public BaseSliderView title(String title) {
        mTitle = title;
        return this;
    }

    public BaseSliderView shortDescription(String shortDescription) {
        mShortDescription = shortDescription;
        return this;
    }

    public BaseSliderView logoImage(int res) {
        mLogoImage = res;
        return this;
    }

    public BaseSliderView lineImage(int res) {
        mLineImage = res;
        return this;
    }

    public BaseSliderView setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public BaseSliderView setLineBackgroundColor(int color) {
        mLineBackgroundColor = color;
        return this;
    }

    public BaseSliderView setSkipColor(int color) {
        mSkipColor = color;
        return this;
    }

    public BaseSliderView setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public BaseSliderView setLineVisibilty(int visibility) {
        mLineVisibility = visibility;
        return this;
    }

    public BaseSliderView setOnSkipClickListener(OnSkipClickListener listener) {
        mOnSkipClickListener = listener;
        return this;
    }
}
