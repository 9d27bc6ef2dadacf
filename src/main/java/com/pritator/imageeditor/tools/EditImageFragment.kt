/*
 * Lets the user preview colour filters on one image and save the filtered result as a new post.
 * The image is decoded once from the arguments into imageBitmap. Tapping a row in
 * PhotoFilterAdapter calls onFilterSelected, which stores the filter and only sets a colour filter
 * on the ImageView, leaving the bitmap untouched. On save, launchCreatePostFragment draws the same
 * bitmap through the same colorMatrixOf matrix into a new bitmap, so the saved file matches the
 * preview. The from argument picks which container the post screen opens in.
 */
package com.pritator.imageeditor.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.fragment.BaseFragment
import com.pritator.fragment.CreateMemberPostFragment
import com.pritator.imageeditor.filters.FilterListener
import com.pritator.imageeditor.photoeditor.PhotoFilter
import com.pritator.util.Constants
import com.pritator.util.FileUtils
import com.pritator.videoeditor.videorecoder.FilterType
import com.pritator.webservice.WSConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/**
 * Shows the cropped image (argument BUNDLE_KEY_IMAGE, a file Uri) with a row of photo filters.
 * The picked filter is a colour matrix, previewed on the image; the check button writes the
 * filtered image to a file and opens CreateMemberPostFragment with it. FROM 4 (member
 * introduction) goes on in containerLogin, FROM 5 (home) in containerHome.
 */
class EditImageFragment : BaseFragment(), FilterListener {

    private var from: Byte = Constants.FROM_HOME_FRAGMENT
    private var postTypeValue: String? = null
    /**
     * Null when there are no arguments or decoding yields nothing; saving then does nothing.
     */
    private var imageBitmap: Bitmap? = null
    /**
     * NONE maps to the identity matrix, so an unfiltered save writes an unchanged copy.
     */
    private var photoFilter = PhotoFilter.NONE
    /**
     * Time of the last accepted click, for the double-tap guard in onClick.
     */
    private var lastClickedTime: Long = 0

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_edit_image
    }

    override fun initializeComponent(view: View) {
        arguments?.let {
            from = it.getByte(Constants.FROM, Constants.FROM_HOME_FRAGMENT)
            postTypeValue = it.getString(Constants.POST_TYPE, WSConstants.WS_PARAM_IMAGE)
            // The argument is a Uri string; only its path is passed to the decoder.
            imageBitmap = FileUtils.getImageThumbnailBitmap(
                requireActivity(), Uri.parse(it.getString(Constants.BUNDLE_KEY_IMAGE, "")).path
            )
        }
        requireView().findViewById<ImageView>(R.id.ivEditImage).setImageBitmap(imageBitmap)
        requireView().findViewById<ImageButton>(R.id.ibSave).setOnClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvPhotoFilter).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            adapter = PhotoFilterAdapter(this@EditImageFragment)
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Clicks within MAX_CLICK_INTERVAL of the last accepted one are dropped, and only accepted
        // clicks reset the timer, so a quick double tap on save opens one post screen.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view!!.id) {
            R.id.ibSave -> launchCreatePostFragment()
        }
    }

    override fun onFilterSelected(photoFilter: PhotoFilter?) {
        // A null filter resets to NONE; the preview changes only how the ImageView draws.
        this.photoFilter = photoFilter ?: PhotoFilter.NONE
        requireView().findViewById<ImageView>(R.id.ivEditImage).colorFilter =
            ColorMatrixColorFilter(colorMatrixOf(this.photoFilter))
    }

    /**
     * Video filter types have no effect on this screen.
     */
    override fun onFilterSelected(filterType: FilterType?) {
    }

    override fun reloadData() {
    }

    /**
     * Draws the image through the chosen filter into a new JPEG in the cache directory, named
     * with the current time like the crop output, and opens the post screen with its path and size.
     */
    private fun launchCreatePostFragment() {
        val source = imageBitmap ?: return
        // The new ARGB_8888 bitmap has the source's size, so the width and height passed on equal
        // the source's.
        val filtered = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(colorMatrixOf(photoFilter))
        Canvas(filtered).drawBitmap(source, 0f, 0f, paint)
        val file = File(requireActivity().cacheDir, "FilterImage" + Date().time + ".jpg")
        try {
            // JPEG at quality 90; use closes the stream even when an exception is thrown.
            FileOutputStream(file).use { filtered.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            // On a write failure the user stays on this screen.
            e.printStackTrace()
            return
        }

        val createMemberPostFragment = CreateMemberPostFragment()
        val bundle = Bundle()
        bundle.putString(Constants.PATH, file.absolutePath)
        bundle.putString(Constants.POST_TYPE, postTypeValue)
        bundle.putInt(Constants.IMAGE_WIDTH, filtered.width)
        bundle.putInt(Constants.IMAGE_HEIGHT, filtered.height)
        createMemberPostFragment.arguments = bundle
        // Any other from value saves the file but opens no screen.
        when (from) {
            Constants.FROM_MEMBER_INTRODUCTION -> addFragment(R.id.containerLogin, this, createMemberPostFragment, true, false)
            Constants.FROM_HOME_FRAGMENT -> addFragment(R.id.containerHome, this, createMemberPostFragment, true, false)
        }
    }

    /**
     * Android colour matrices are 4x5. Each row gives one output channel (R, G, B, A) from the
     * input channels plus an offset in 0..255, and results are clamped to 0..255.
     */
    private fun colorMatrixOf(filter: PhotoFilter): ColorMatrix {
        val matrix = ColorMatrix()
        when (filter) {
            // E.g. a channel of 200 becomes 250, and 220 clips to 255.
            PhotoFilter.BRIGHTNESS -> matrix.setScale(1.25f, 1.25f, 1.25f, 1f)
            // Contrast 1.5 gives an offset of -64: 100 becomes 86, 200 becomes 236 and 128 stays
            // 128.
            PhotoFilter.CONTRAST -> matrix.set(contrast(1.5f))
            PhotoFilter.GRAY_SCALE -> matrix.setSaturation(0f)
            // Grey first, then contrast 2 (offset -128), applied after it by postConcat: grey 100
            // becomes 72, and grey 200 clips to 255.
            PhotoFilter.BLACK_WHITE -> {
                matrix.setSaturation(0f)
                matrix.postConcat(ColorMatrix(contrast(2f)))
            }
            // Each colour becomes 255 minus itself (0 becomes 255, 200 becomes 55); alpha is kept.
            PhotoFilter.NEGATIVE -> matrix.set(
                floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f,
                    0f, -1f, 0f, 0f, 255f,
                    0f, 0f, -1f, 0f, 255f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            // Saturation 2 pushes colours twice as far from their grey.
            PhotoFilter.SATURATE -> matrix.setSaturation(2f)
            // Each output channel mixes all three inputs; white becomes about 255, 255, 239 after
            // clipping.
            PhotoFilter.SEPIA -> matrix.set(
                floatArrayOf(
                    0.393f, 0.769f, 0.189f, 0f, 0f,
                    0.349f, 0.686f, 0.168f, 0f, 0f,
                    0.272f, 0.534f, 0.131f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            // Warms the image: grey 200 becomes 240, 200, 160.
            PhotoFilter.TEMPERATURE -> matrix.setScale(1.2f, 1f, 0.8f, 1f)
            // Red and blue go up and green goes down: grey 200 becomes 220, 180, 220.
            PhotoFilter.TINT -> matrix.setScale(1.1f, 0.9f, 1.1f, 1f)
            else -> {
            }
        }
        return matrix
    }

    /**
     * Scales each colour away from mid-grey by [scale].
     */
    private fun contrast(scale: Float): FloatArray {
        // The offset keeps 128 fixed, since 128 × scale + (1 − scale) × 128 = 128; for scale 2 it
        // is −128.
        val translate = (1f - scale) * 128f
        return floatArrayOf(
            scale, 0f, 0f, 0f, translate,
            0f, scale, 0f, 0f, translate,
            0f, 0f, scale, 0f, translate,
            0f, 0f, 0f, 1f, 0f
        )
    }

    /**
     * The photo filters as asset thumbnail plus name ("_" shown as " "); a tap hands the filter to
     * the listener.
     */
    private class PhotoFilterAdapter(private val filterListener: FilterListener) :
        RecyclerView.Adapter<PhotoFilterAdapter.ViewHolder>() {

        /**
         * The order here is the order of the row, and each position indexes this list on bind and
         * on click.
         */
        private val filters = listOf(
            "filters/original.jpg" to PhotoFilter.NONE,
            "filters/brightness.webp" to PhotoFilter.BRIGHTNESS,
            "filters/contrast.webp" to PhotoFilter.CONTRAST,
            "filters/gray_scale.webp" to PhotoFilter.GRAY_SCALE,
            "filters/b_n_w.webp" to PhotoFilter.BLACK_WHITE,
            "filters/negative.webp" to PhotoFilter.NEGATIVE,
            "filters/saturate.webp" to PhotoFilter.SATURATE,
            "filters/sepia.webp" to PhotoFilter.SEPIA,
            "filters/temprature.webp" to PhotoFilter.TEMPERATURE,
            "filters/tint.webp" to PhotoFilter.TINT
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_filter_view, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val (assetPath, filter) = filters[position]
            // Decoded from assets on each bind; a missing asset gives null and an empty thumbnail.
            holder.imgFilterView.setImageBitmap(getBitmapFromAsset(holder.itemView.context, assetPath))
            // E.g. GRAY_SCALE shows as "GRAY SCALE".
            holder.txtFilterName.text = filter.name.replace("_", " ")
        }

        override fun getItemCount(): Int = filters.size

        private fun getBitmapFromAsset(context: Context, path: String): Bitmap? {
            return try {
                context.assets.open(path).use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgFilterView: ImageView = itemView.findViewById(R.id.imgFilterView)
            val txtFilterName: TextView = itemView.findViewById(R.id.txtFilterName)

            init {
                itemView.setOnClickListener {
                    // The position is read at click time, so it matches the row currently bound to
                    // this holder.
                    filterListener.onFilterSelected(filters[adapterPosition].second)
                }
            }
        }
    }
}
