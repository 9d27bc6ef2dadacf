package com.pritator.videoeditor.videorecoder

import android.content.Context
import com.pritator.videoeditor.filter.GlFilter
import com.pritator.videoeditor.filter.GlFilterGroup
import com.pritator.videoeditor.filter.GlMonochromeFilter
import com.pritator.videoeditor.filter.GlVignetteFilter

/**
 * The video filters offered by the filter row (FilterViewVideoAdapter lists them in this order).
 */
enum class FilterType {
    DEFAULT,
    BILATERAL_BLUR,
    BOX_BLUR,
    BRIGHTNESS,
    CONTRAST,
    EXPOSURE,
    FILTER_GROUP_SAMPLE,
    GAMMA,
    GAUSSIAN_FILTER,
    GRAY_SCALE,
    HAZE,
    HIGHLIGHT_SHADOW,
    HUE,
    INVERT,
    LOOK_UP_TABLE_SAMPLE,
    LUMINANCE,
    MONOCHROME,
    POSTERIZE,
    RGB,
    SATURATION,
    SEPIA,
    SHARP,
    SOLARIZE,
    VIBRANCE,
    VIGNETTE,
    WEAK_PIXEL;

    companion object {
        /**
         * The GL filter the composer applies for [filterType]. Only the monochrome and vignette
         * filters (and their group) exist in videoeditor.filter; every other type gets the plain
         * GlFilter, which leaves the picture as it is.
         */
        @JvmStatic
        fun createGlFilter(filterType: FilterType, context: Context?): GlFilter {
            return when (filterType) {
                MONOCHROME -> GlMonochromeFilter()
                VIGNETTE -> GlVignetteFilter()
                FILTER_GROUP_SAMPLE -> GlFilterGroup(GlMonochromeFilter(), GlVignetteFilter())
                else -> GlFilter()
            }
        }
    }
}
