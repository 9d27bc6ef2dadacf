/*
 * Binds a list of Follower items into row_following rows, each showing the name, avatar,
 * comma-joined interest titles and, on member rows other than the signed-in user's, a follow
 * button styled by follow state. Every holder registers the adapter itself as its button's click
 * listener. Each bind stores the row position in the button's tag, so onClick can tell the
 * OnItemClick callback which row was tapped. Taps closer together than
 * Constants.MAX_CLICK_INTERVAL are dropped, and lastClickedTime is shared by all rows.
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
import com.pritator.model.following_follower_list.Follower
import com.pritator.util.Constants
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants

class FollowerAdapter(
        private val context: Context,
        private val followerModels: List<Follower>,
        private val onItemClick: OnItemClick
) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Re-read from Preference on every bind and compared with each row's id, defaulting to 0 when
     * nothing is stored.
     */
    private var userId: Int? = 0
    /**
     * elapsedRealtime of the last accepted tap, shared across rows, so a tap on one row can
     * suppress a quick tap on another.
     */
    private var lastClickedTime: Long = 0

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies layout params for the inflated root.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_following, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates MyViewHolder.
        setData(holder as MyViewHolder, position)
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        val followerModel = followerModels[position]
        // Re-tagged on every bind because holders are recycled, and a stale tag would report an
        // earlier row's position to onClick.
        holder.btnFollow.tag = position
        userId = Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)
        // Both branches set the drawable and the button visibility explicitly, so a recycled row
        // never keeps the previous row's check mark or button.
        if (followerModel.user_type == WSConstants.WS_PARAM_MEMBER) {
            setTextualData(holder.tvNameCelebs, followerModel.name)
            holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
            holder.tvNameCelebs.compoundDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp)
            // The signed-in user's own row gets no follow button.
            if (userId == followerModel.id) {
                holder.btnFollow.visibility = View.GONE
            } else {
                holder.btnFollow.visibility = View.VISIBLE
                manageFollowButtonStatus(holder.btnFollow, followerModel.is_following)
            }
        } else {
            holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            holder.tvNameCelebs.setText(followerModel.name)
            holder.btnFollow.visibility = View.GONE
        }
        ImageLoader.loadImage(context, holder.ivProfilePic, followerModel.thumb_avatar, R.drawable.ic_placeholder_profile)
        // When interest is null or empty, the profession text is cleared, so a recycled row shows
        // no earlier follower's interests.
        if (followerModel.interest != null && !followerModel.interest.isEmpty()) {
            // A single interest is shown as is, skipping the joining loop.
            if (followerModel.interest.size == 1) {
                setTextualData(holder.tvProfessionCelebs, followerModel.interest[0].title)
            } else {
                // Joins titles with a comma and no space, e.g. "Music","Art","Film" builds
                // "Music,Art,Film," and the substring drops the trailing comma to give
                // "Music,Art,Film".
                var interest = ""
                val size = followerModel.interest.size
                for (i in 0 until size) {
                    interest += followerModel.interest[i].title + ","
                }
                interest = interest.substring(0, interest.length - 1)
                setTextualData(holder.tvProfessionCelebs, interest)
            }
        } else {
            setTextualData(holder.tvProfessionCelebs, "")
        }

    }

    /**
     * Both branches set text, background and text colour, so a recycled button is fully restyled:
     * true gives the following label in white, false gives the follow label in the dark font
     * colour.
     */
    private fun manageFollowButtonStatus(btnFollow: Button, follow: Boolean) {
        if (follow) {
            btnFollow.text = context.getString(R.string.following)
            btnFollow.setBackgroundResource(R.drawable.bg_button_signin)
            btnFollow.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
        } else {
            btnFollow.text = context.getString(R.string.follow)
            btnFollow.setBackgroundResource(R.drawable.bg_follow_unselected)
            btnFollow.setTextColor(ContextCompat.getColor(context, R.color.colorFontDark))
        }
    }

    private fun setTextualData(textView: TextView, data: String) {
        // An empty string clears the view rather than leaving old text.
        textView.text = if (!TextUtils.isEmpty(data)) data else ""
    }

    override fun getItemCount(): Int {
        return followerModels.size
    }

    override fun onClick(view: View) {
        // ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL){return}
        // Stamped before the tag check, so even a tap that is not forwarded starts a new interval.
        lastClickedTime = SystemClock.elapsedRealtime()
        val id = view.id
        if (view.tag != null) {
            // The tag is always the Int position stored by setData.
            val position = view.tag as Int
            when (id) {
                // Only the follow button's id is forwarded, and any other view id is ignored.
                R.id.row_btnFollow -> onItemClick.onItemClick(position, view)
            }
        }
    }

    /**
     * Receives the position read from the button's tag and the tapped button itself.
     */
    interface OnItemClick {
        fun onItemClick(position: Int, view: View)
    }

    /**
     * Inner, so it can register the enclosing adapter as listener, and the view lookups run once
     * per holder, not per bind.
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
            btnFollow.setOnClickListener(this@FollowerAdapter)
        }
    }
}
