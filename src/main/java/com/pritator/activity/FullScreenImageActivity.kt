/*
 * Shows a single image whose URL arrives as an intent extra, loading it with a placeholder into a
 * TouchImageView and setting the swipe-back drag edge to the top.
 */
package com.pritator.activity

import android.os.Bundle
import com.pritator.R
import com.pritator.customview.TouchImageView
import com.pritator.swipeBack.SwipeBackActivity
import com.pritator.swipeBack.SwipeBackLayout
import com.pritator.util.Constants
import com.pritator.util.imageloader.ImageLoader

class FullScreenImageActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_fullscreen_image)
        // Without the image extra, the layout stays empty and the drag edge keeps its default.
        if (intent!= null && intent.extras!= null && intent.extras!!.containsKey(Constants.BUNDLE_KEY_IMAGE)){
            val url = getIntent().getStringExtra(Constants.BUNDLE_KEY_IMAGE);
            ImageLoader.loadImage(
                this, findViewById<TouchImageView>(R.id.ivImage), url, R.drawable.ic_placeholder_post
            )
            setDragEdge(SwipeBackLayout.DragEdge.TOP)
        }
    }
}
