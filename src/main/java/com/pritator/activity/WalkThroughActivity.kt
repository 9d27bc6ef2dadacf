/*
 * Plays the walkthrough slides that SplashActivity passes in as a serialized list, one slider page
 * per model, auto-cycling every 4000 ms with an accordion transition. Page changes swap between
 * two page indicators, and only the third page shows the Get Started button and stops the cycling.
 * Both that button and a slide's skip control end the tour. Ending it stores the walkthrough-seen
 * flag, which makes SplashActivity send later launches straight to Login.
 */
package com.pritator.activity

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button

import com.pritator.R
import com.pritator.model.walkthrough.WalkthroughModel
import com.daimajia.slider.library.Animations.DescriptionAnimation
import com.daimajia.slider.library.Indicators.PagerIndicator
import com.pritator.slider.SliderLayout
import com.pritator.slider.SliderTypes.BaseSliderView
import com.pritator.slider.SliderTypes.TextSliderView
import com.daimajia.slider.library.Tricks.ViewPagerEx
import com.pritator.util.Constants
import com.pritator.util.Preference

import java.util.ArrayList

class WalkThroughActivity : BaseActivity(), ViewPagerEx.OnPageChangeListener, BaseSliderView.OnSkipClickListener {
    /**
     * Time of the last accepted click on the elapsed-realtime clock, used to drop rapid repeat
     * taps.
     */
    private var lastClickedTime: Long = 0
    private var arrayList: ArrayList<WalkthroughModel>? = null
    private var indicator: PagerIndicator? = null
    private var indicator_walk1: PagerIndicator? = null

    override fun defineLayoutResource(): Int {
        return R.layout.activity_walkthrough
    }

    override fun initializeComponents() {
        arrayList = ArrayList()
        // The extra replaces the empty list; the loop below dereferences it, so the caller must
        // supply it.
        arrayList = intent.getSerializableExtra(Constants.BUNDLE_KEY_WALKTHROUGH_ARRAYLIST) as ArrayList<WalkthroughModel>?
        findViewById<View>(R.id.btnGetStarted).setOnClickListener(this)
        indicator = findViewById<View>(R.id.custom_indicator_new) as PagerIndicator
        indicator_walk1 = findViewById<View>(R.id.custom_indicator_walk1) as PagerIndicator

        // Adds one page per model in list order; three models give pages 0 to 2, which
        // onPageSelected handles.
        for (i in arrayList!!.indices) {
            val sliderView = TextSliderView(this)
            sliderView
                    .description(arrayList!![i].description)
                    .title(arrayList!![i].title)
                    .shortDescription(arrayList!![i].shortDesc)
                    .image(arrayList!![i].image)
                    .logoImage(arrayList!![i].logoImage)
                    .lineImage(arrayList!![i].lineImage)
                    .setBackgroundColor(arrayList!![i].bgColor)
                    .setLineBackgroundColor(arrayList!![i].linebgColor)
                    .setSkipColor(arrayList!![i].skipColor)
                    .setTextColor(arrayList!![i].textColor)
                    .setLineVisibilty(arrayList!![i].lineVisible)
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                    .setOnSkipClickListener(this@WalkThroughActivity)
            (findViewById<View>(R.id.slider) as SliderLayout).addSlider(sliderView)
        }



        (findViewById<View>(R.id.slider) as SliderLayout).setPresetTransformer(SliderLayout.Transformer.Accordion)
        (findViewById<View>(R.id.slider) as SliderLayout).setCustomIndicator(indicator_walk1)
        (findViewById<View>(R.id.slider) as SliderLayout).setCustomAnimation(DescriptionAnimation())
        (findViewById<View>(R.id.slider) as SliderLayout).setDuration(4000L)
        (findViewById<View>(R.id.slider) as SliderLayout).setCurrentPosition(0)
        (findViewById<View>(R.id.slider) as SliderLayout).addOnPageChangeListener(this)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // A tap within MAX_CLICK_INTERVAL ms of the last accepted one is ignored, so a double tap
        // does not open Login twice.
        if (android.os.SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = android.os.SystemClock.elapsedRealtime()
        when (view!!.id) {
            R.id.btnGetStarted -> finishTour()
        }
    }

    /**
     * The flag is saved before Login starts, so the walkthrough is not shown again on the next
     * launch.
     */
    private fun finishTour() {
        Log.e(TAG, "finishTour called")
        Preference.getInstance().setAppWalkThroughSeen(true)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onSkipClick() {
        Log.e(TAG, "finishTour")
        finishTour()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Page 0 uses indicator_walk1 and later pages use indicator; any page past 2 leaves the
     * current indicator and button state as they are.
     */
    override fun onPageSelected(position: Int) {
        if (position == 0) {
            (findViewById<View>(R.id.slider) as SliderLayout).setCustomIndicator(indicator_walk1)
            findViewById<Button>(R.id.btnGetStarted).visibility = View.GONE

        } else if (position == 1) {
            (findViewById<View>(R.id.slider) as SliderLayout).setCustomIndicator(indicator)
            findViewById<Button>(R.id.btnGetStarted).visibility = View.GONE
        } else if (position == 2) {
            (findViewById<View>(R.id.slider) as SliderLayout).setCustomIndicator(indicator)
            // Reaching the last page shows Get Started and stops cycling, so the slider does not
            // move away from the button.
            findViewById<Button>(R.id.btnGetStarted).visibility = View.VISIBLE
            (findViewById<View>(R.id.slider) as SliderLayout).stopAutoCycle()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Stops the timed page changes while the activity is not visible.
     */
    override fun onStop() {
        (findViewById<View>(R.id.slider) as SliderLayout).stopAutoCycle()
        super.onStop()
    }
}
