/*
 * Shows tagged users in a RecyclerView, with each row holding a name and a round avatar, and
 * reports a tap on a row through OnItemClick. Binding stores the row's position in the tag of its
 * container view. The adapter is the click listener for every row: it reads that tag back and
 * looks up the model at that position. One timestamp, shared by all rows, throttles the clicks.
 */
package com.pritator.adapter

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.model.taglist.TagUserData
import com.pritator.util.Constants
import com.pritator.util.imageloader.ImageLoader

class TagsAdapter(
    private val context: Context,
    private val tagUserModels: List<TagUserData>?,
    private val onItemClick: OnItemClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Holds the elapsedRealtime of the last accepted click; it starts at 0, so the first click
     * passes.
     */
    private var lastClickedTime: Long = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_tag, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        setData(holder as MyViewHolder, position)
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        // onClick finds the model through this tag, and rebinding a recycled holder overwrites it
        // with the new position.
        holder.llTagParent.tag = (position)
        val data: TagUserData = tagUserModels!![position]
        setTextualData(holder.tvUserFullName, data.name)
        ImageLoader.loadImage(context, holder.ivUserImage,
                data.thumb_avatar_url, R.drawable.ic_placeholder_profile)
    }

    /**
     * Shows the empty_text string when the value is null or empty.
     */
    private fun setTextualData(textView: TextView, data: String?){
        textView.text = if (TextUtils.isEmpty(data)) {
            context.getString(R.string.empty_text)
        } else {
            data
        }
    }

    override fun getItemCount(): Int {
        // The list must be non-null, because a null list throws here.
        return tagUserModels!!.size
    }

    override fun onClick(v: View) {
        // Ignore clicks that follow the previous one within a second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        // Only accepted clicks reset the timestamp, so a burst of taps is measured from the last
        // accepted one.
        lastClickedTime = SystemClock.elapsedRealtime()
        val id = v.id
        // A click on a view without a tag is dropped.
        if (v.tag != null) {
            val pos = v.tag as Int
            when (id) {
                R.id.llTagParent -> onItemClick.onTagSelect(pos, tagUserModels!![pos])
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvUserFullName: TextView = view.findViewById(R.id.tvFullName)
        var ivUserImage: ImageView = view.findViewById<CircleImageView>(R.id.ivUserProfilePic)
        var llTagParent: LinearLayout
        init {
            llTagParent = view.findViewById(R.id.llTagParent)
            // The listener is set once per holder rather than on each bind, because the current
            // position always comes from the tag.
            llTagParent.setOnClickListener(this@TagsAdapter)
        }
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface OnItemClick {
        fun onTagSelect(position: Int, model: TagUserData)
    }

}
