/*
 * Binds InterestData items into row_interest rows, each showing the title, a formatted recent-post
 * count, an image and a background marking whether it is the selected row. Selection is a single
 * position, selectedPosition, set from outside through setSelection and read only when a row is
 * bound, so a row's background changes only when that row is rebound. Each bind stores the
 * position in the row root's tag. A tap on the root is forwarded to OnItemClick with that
 * position, with no time check between taps.
 */
package com.pritator.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.model.interest_list.InterestData
import com.pritator.util.Util
import com.pritator.util.imageloader.ImageLoader

class InterestsAdapter(
        private val context: Context,
        private val interestModels: List<InterestData>,
        private val onItemClick: OnItemClick) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Stays -1 until setSelection is called, and since positions start at 0 no row is highlighted
     * then.
     */
    private var selectedPosition = -1
    private var lastClickedTime: Long = 0

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_interest, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        setData(holder as MyViewHolder, position)
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        val interestModel = interestModels[position]
        // The tag is set on every bind so a recycled row reports its current position.
        holder.rlInterestMain.tag = position
        setTextualData(holder.tvInterest, interestModel.title)
        // post_count is widened to Double for Util.formatValue, and the result fills the
        // recent_post_count string.
        holder.tvRecentPostsCount.text = context.getString(R.string.recent_post_count, Util.formatValue(interestModel.post_count.toDouble()))
        ImageLoader.loadImage(context, holder.ivInterest, interestModel.image, R.drawable.ic_placeholder_profile)
        // Runs on every bind, and both branches set a background, so a recycled row loses an
        // earlier highlight.
        manageSelection(holder.rlInterestMain, position)
    }

    private fun setTextualData(textView: TextView, data: String) {
        textView.text = if (!TextUtils.isEmpty(data)) data else ""
    }

    private fun manageSelection(rlInterestMain: RelativeLayout, position: Int) {
        // Only the row whose position equals selectedPosition gets the selected background.
        if (selectedPosition == position) {
            rlInterestMain.setBackgroundResource(R.drawable.bg_interest_selected)
        } else {
            rlInterestMain.setBackgroundResource(R.drawable.bg_follow_unselected)
        }
    }

    override fun getItemCount(): Int {
        return interestModels.size
    }

    override fun onClick(view: View) {
        val id = view.id
        // The row root is the only view tagged and listened to, so the tag is always its Int
        // position.
        if (view.tag != null) {
            val position = view.tag as Int
            when (id) {
                R.id.rlInterestMain -> onItemClick.onItemClick(position, view)
            }
        }
    }

    /**
     * Only stores the position; the old and new rows keep their backgrounds until they are bound
     * again.
     */
    fun setSelection(position: Int) {
        selectedPosition = position
    }

    interface OnItemClick {
        fun onItemClick(position: Int, view: View)
    }

    /**
     * Inner so the root can use the enclosing adapter as its click listener; lookups run once per
     * holder.
     */
    inner class MyViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val ivInterest: androidx.appcompat.widget.AppCompatImageView
        val tvInterest: TextView
        val tvMembersCount: TextView
        val tvRecentPostsCount: TextView
        val tvFollwersCount: TextView
        val rlInterestMain: RelativeLayout

        init {
            rlInterestMain = view.findViewById<View>(R.id.rlInterestMain) as RelativeLayout
            ivInterest = view.findViewById<View>(R.id.row_interest_ivInterest) as androidx.appcompat.widget.AppCompatImageView
            tvInterest = view.findViewById<View>(R.id.row_interest_tvInterest) as TextView
            tvMembersCount = view.findViewById<View>(R.id.row_interest_tvMembersCount) as TextView
            tvRecentPostsCount = view.findViewById<View>(R.id.row_interest_tvRecentPostsCount) as TextView
            tvFollwersCount = view.findViewById<View>(R.id.row_interest_tvFollwersCount) as TextView
            rlInterestMain.setOnClickListener(this@InterestsAdapter)
        }
    }
}
