/*
 * Binds a list of Following items into the same row_following layout as the follower list. Each
 * row shows the name with a check mark, the avatar, comma-joined interest titles and a follow
 * button. The button is styled by follow state only when the adapter was built with from equal to
 * Constants.FROM_CELEBS_DETAIL. Otherwise it keeps the styling from the layout. As in the follower
 * list, the button's tag carries the bound position, and onClick reports it to OnItemClick after
 * dropping taps within Constants.MAX_CLICK_INTERVAL of the last accepted one.
 */
package com.pritator.adapter

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.model.following_follower_list.Following
import com.pritator.util.Constants
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader

class FollowingAdapter(
        private val context: Context,
        private val followingModels: List<Following>,
        private val onItemClick: OnItemClick, private val from: Byte
) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Re-read from Preference on each bind, defaulting to 0, and compared with the row's id.
     */
    private var userId: Int? = 0
    /**
     * Shared by all rows, so the click interval applies across the whole list.
     */
    private var lastClickedTime: Long = 0

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_following, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        setData(holder as MyViewHolder, position)
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        val followingModel = followingModels[position]
        // Re-tagged on every bind because holders are recycled and onClick relies on the tag for
        // the position.
        holder.btnFollow.tag = position
        userId = Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)

        setTextualData(holder.tvNameCelebs, followingModel.name)
        // Every row gets the check mark, unlike the follower list, which shows it only on member
        // rows.
        holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
        holder.tvNameCelebs.compoundDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp)
        ImageLoader.loadImage(context, holder.ivProfilePic, followingModel.thumb_avatar, R.drawable.ic_placeholder_profile)
        // INVISIBLE keeps the button's space, so the signed-in user's own row keeps the same
        // layout width as the others.
        if (userId == followingModel.id)
            holder.btnFollow.visibility = View.INVISIBLE
        else
            holder.btnFollow.visibility = View.VISIBLE

        // When interest is empty, the profession text is cleared, so a recycled row shows no earlier
        // user's interests.
        if (followingModel.interest.size > 0) {
            // One interest is shown directly; more are joined in the loop below.
            if (followingModel.interest.size == 1) {
                setTextualData(holder.tvProfessionCelebs, followingModel.interest[0].title)
            } else {
                // E.g. "Art","Film" builds "Art,Film," and the substring removes the final comma,
                // giving "Art,Film".
                var interest = ""
                val size = followingModel.interest.size
                for (i in 0 until size) {
                    interest += followingModel.interest[i].title + ","
                }
                interest = interest.substring(0, interest.length - 1)
                setTextualData(holder.tvProfessionCelebs, interest)
            }
        } else {
            setTextualData(holder.tvProfessionCelebs, "")
        }

        // With any other from value the button is never restyled here, so it shows whatever the
        // row layout defines.
        if (from == Constants.FROM_CELEBS_DETAIL)
            manageFollowButtonStatus(holder.btnFollow, followingModel.is_following)
    }

    /**
     * Empty input clears the view, so a recycled row keeps no earlier text.
     */
    private fun setTextualData(textView: TextView, data: String) {
        textView.text = if (!TextUtils.isEmpty(data)) data else ""
    }

    /**
     * Each branch sets text, background and colour, so a recycled button carries no earlier state.
     */
    private fun manageFollowButtonStatus(btnFollow: Button, isfollow: Boolean) {
        if (isfollow) {
            btnFollow.text = context.getString(R.string.following)
            btnFollow.setBackgroundResource(R.drawable.bg_button_signin)
            btnFollow.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
        } else {
            btnFollow.text = context.getString(R.string.follow)
            btnFollow.setBackgroundResource(R.drawable.bg_follow_unselected)
            btnFollow.setTextColor(ContextCompat.getColor(context, R.color.colorFontDark))
        }
    }

    override fun getItemCount(): Int {
        return followingModels.size
    }

    override fun onClick(view: View) {
        // ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL){return}
        // Updated before the tag check, so a tap with no tag still restarts the interval.
        lastClickedTime = SystemClock.elapsedRealtime()
        val id = view.id
        if (view.tag != null) {
            // The Int position written in setData.
            val position = view.tag as Int
            when (id) {
                R.id.row_btnFollow -> onItemClick.onItemClick(position, view)
            }
        }
    }

    /**
     * Called with the tagged position and the tapped follow button.
     */
    interface OnItemClick {
        fun onItemClick(position: Int, view: View)
    }

    /**
     * Inner so the enclosing adapter can be set as the shared button listener during the single
     * per-holder lookup.
     */
    inner class MyViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val ivProfilePic: CircleImageView
        val tvNameCelebs: TextView
        val tvProfessionCelebs: TextView
        val btnFollow: Button

        init {
            ivProfilePic = view.findViewById<View>(R.id.row_ivProfilePic) as CircleImageView
            tvNameCelebs = view.findViewById<View>(R.id.row_tvNameCelebs) as TextView
            tvProfessionCelebs = view.findViewById<View>(R.id.row_tvProfessionCelebs) as TextView
            btnFollow = view.findViewById<View>(R.id.row_btnFollow) as Button
            btnFollow.setOnClickListener(this@FollowingAdapter)
        }
    }
}
