package com.pritator.util.imageloader

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Glide loads of a URL or local file path into an ImageView. The placeholder also stands in when
 * the load fails. A null context or view loads nothing.
 */
object ImageLoader {

    /**
     * [actualWidth] is the media's own width; when it is known (> 0) the view has already been
     * sized to the media's aspect ratio, and the image fills it.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(
        context: Context?,
        imageView: ImageView?,
        url: String?,
        @DrawableRes placeHolder: Int,
        actualWidth: Int = 0
    ) {
        if (context == null || imageView == null) {
            return
        }
        var options = RequestOptions().placeholder(placeHolder).error(placeHolder)
        if (actualWidth > 0) {
            options = options.centerCrop()
        }
        Glide.with(context).load(url).apply(options).into(imageView)
    }

    @JvmStatic
    fun loadCenterCropImage(context: Context?, imageView: ImageView?, url: String?, @DrawableRes placeHolder: Int) {
        if (context == null || imageView == null) {
            return
        }
        Glide.with(context).load(url)
            .apply(RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop())
            .into(imageView)
    }
}
