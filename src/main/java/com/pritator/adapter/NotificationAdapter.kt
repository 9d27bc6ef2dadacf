package com.pritator.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.model.notifications.Notification
import com.pritator.util.Constants
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants

/**
 * Adapter to show list of notifications.
 * */
class NotificationAdapter(
        private val context: Context,
        private val notificationModels: List<Notification>,
        private val onItemClick: OnItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Once set, every row bound afterwards is dimmed, whatever its own is_read value. Nothing in
     * this class sets it back to false.
     */
    private var isAllNotificationRead = false
    /**
     * One time stamp is shared by every row and every clickable view, so the one-second debounce
     * applies to the whole list.
     */
    private var lastClickedTime: Long = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == Constants.VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_notification, parent, false)
            MyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_progress, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type comes from the model, so the cast below holds only while getItemViewType
        // returns this same value for the position.
        val viewType = notificationModels[position].viewType

        if (viewType == Constants.VIEW_TYPE_ITEM) {
            setData(holder as MyViewHolder, position)
        } else if (viewType == Constants.VIEW_TYPE_LOADING) {
            // Loading rows need no binding
        } else throw IllegalArgumentException("Unrecognized item role: " + notificationModels[position].viewType)
    }

    /**
     * View Holder Class
     *
     * */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivProfilePic = view.findViewById<CircleImageView>(R.id.ivProfilePic)
        val ibPlay = view.findViewById<ImageButton>(R.id.ibPlay)
        val ivPostImage = view.findViewById<ImageView>(R.id.ivPostImage)
        val tvNotification = view.findViewById<TextView>(R.id.tvNotification)
        val tvCreatedAt = view.findViewById<TextView>(R.id.tvCreatedAt)
        val rlMain = view.findViewById<RelativeLayout>(R.id.rlMain)
        val flPost = view.findViewById<FrameLayout>(R.id.flPost)

        init {
            rlMain.setOnClickListener(this@NotificationAdapter)
            ivProfilePic.setOnClickListener(this@NotificationAdapter)
            tvNotification.setOnClickListener(this@NotificationAdapter)
            tvCreatedAt.setOnClickListener(this@NotificationAdapter)
            flPost.setOnClickListener(this@NotificationAdapter)
            ibPlay.setOnClickListener(this@NotificationAdapter)
            ivPostImage.setOnClickListener(this@NotificationAdapter)
        }
    }


    /**
     * Custom click listener interface
     * */
    interface OnItemClick {
        fun onItemClick(position: Int, view: View)
    }

    /**
     * Helper method to set notification data such as name, message, post image etc.
     * */
    private fun setData(holder: MyViewHolder, position: Int) {
        val model = notificationModels[position]
        // Each clickable view stores its bind-time position, and onClick reports that position.
        // After a list change the tag stays out of date until the row is bound again.
        holder.rlMain.tag = position
        holder.ivProfilePic.tag = position
        holder.tvNotification.tag = position
        holder.tvCreatedAt.tag = position
        holder.flPost.tag = position
        holder.ibPlay.tag = position
        holder.ivPostImage.tag = position

        // Format user name, set first letter of the name in capital.
        val userType = model.user_type
        val userName = model.user_name
        // An empty user_name stays empty. The model is rewritten in place, so a later rebind gives
        // the same result; for example, "jOHN" becomes "John".
        model.user_name = userName.take(1).toUpperCase() + userName.drop(1).toLowerCase()

        // The message text has to be set here first. makeLinks below searches the text already on
        // tvNotification for the name. Any other userType leaves the text unchanged.
        when (userType) {
            WSConstants.WS_PARAM_MEMBER -> {
                // Set notification message here for Member
                setNotificationMessageForMember(model, position, holder)
            }
            WSConstants.WS_PARAM_FOLLWER -> setTextualData(holder.tvNotification, getMessage(position, false))
        }

        // Set name color in white.
        makeLinks(holder.tvNotification, model.user_name)
        setTextualData(holder.tvCreatedAt, model.created_at)

        // Set profile image here
        ImageLoader.loadImage(
                context,
                holder.ivProfilePic,
                model.user_thumb_img,
                R.drawable.ic_placeholder_profile)

        // Set post image here
        when {
            // Only "Started Following" hides the post frame. Any other value, including null,
            // shows it.
            model.notification_type != WSConstants.WS_PARAM_PUSH_TYPE_STARTED_FOLLOWING -> {
                holder.flPost.visibility = View.VISIBLE
                ImageLoader.loadImage(
                        context,
                        holder.ivPostImage,
                        model.post_img_url,
                        R.drawable.ic_placeholder_profile)
            }
            else -> {
                // For started following notification type no need to show post
                holder.flPost.visibility = View.GONE
            }
        }

        // Show play button on video thumbnails
        when (model.post_type) {
            WSConstants.WS_PARAM_VIDEO -> holder.ibPlay.visibility = View.VISIBLE
            WSConstants.WS_PARAM_IMAGE -> holder.ibPlay.visibility = View.GONE
        }

        // Set un-read notification color as white and read as grey.
        when {
            // Every branch sets alpha, so a recycled row never keeps the value from its previous
            // item.
            isAllNotificationRead -> holder.rlMain.alpha = 0.5f
            model.is_read == 1 -> holder.rlMain.alpha = 0.5f
            else -> holder.rlMain.alpha = 1.0f
        }
    }

    /**
     * Helper method to set notification message.
     *
     * */
    private fun setNotificationMessageForMember(model: Notification, position: Int, holder: MyViewHolder) {
        // The trailing space matches the first of the three spaces that getMessage puts after a
        // member's name.
        val name = model.user_name + " "
        val nameLength = name.length
        // The icon goes after the name only when the source starts with it. An empty message gives
        // an empty source, and an empty name leaves the message alone.
        val source = getMessage(position, true)

        // Create SpannableStringBuilder object here.
        val ssb = SpannableStringBuilder(source)

        // A miniature of your icon to be placed between text.
        val checkMarkIcon = ImageSpan(context, R.drawable.ic_check_mark)

        // Mark startpoint for image;
        val startIcon = source.indexOf(name) + nameLength

        // Mark endpoint for image.
        val endIcon = startIcon + 1

        // Put your image into the given span.
        if (source.startsWith(name)) ssb.setSpan(checkMarkIcon, startIcon, endIcon, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Example: for "John", the source is "John   liked…" and indexOf("John ") is 0. startIcon
        // is 5, so the icon replaces the second space and leaves one space on each side.
        holder.tvNotification.text = ssb
    }

    /**
     * Helper method to set textual data
     * */
    private fun setTextualData(textView: TextView, data: String?) {
        // A null string and an empty string both show as "".
        textView.text = if (TextUtils.isEmpty(data)) {
            ""
        } else {
            data
        }
    }

    /**
     * Helper method to set notification message. After formatting user name
     * and message append on user name as notification message.
     * */
    private fun getMessage(position: Int, isMember: Boolean): String {
        // An empty message gives empty text, not a bare name. makeLinks then finds no name and
        // leaves the row unstyled.
        if (TextUtils.isEmpty(notificationModels[position].message)) {
            return ""
        }

        // Get updated formatted user name
        val userName = java.lang.StringBuilder(notificationModels[position].user_name)
        // Members get three spaces so that setNotificationMessageForMember can replace the middle
        // one with the check-mark icon. Others get a single space.
        if (userName.length > 0 && isMember) {
            // Append spaces after user name, because word check_mark icon there.
            userName.append("   ")
        } else if (userName.toString().isNotEmpty() && !isMember) {
            // Append space after user name.
            userName.append(" ")
        }

        // Create notification message here
        userName.append(notificationModels[position].message)
        return userName.toString()
    }

    /**
     * Helper method to make names white
     * */
    private fun makeLinks(textView: TextView, link: String) {
        // Only the first occurrence of the name is styled.
        val startIndexOfLink = textView.text.toString().indexOf(link)
        if (startIndexOfLink == -1) return // The name is not contained in the text set for the TextView
        val spannableString = SpannableString(textView.text)
        // This span is used only for its drawing: white, bold, no underline. Its click does
        // nothing.
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.colorWhite)
                ds.isUnderlineText = false
                ds.typeface = Typeface.DEFAULT_BOLD
            }

            override fun onClick(widget: View) {
            }
        }
        spannableString.setSpan(
                clickableSpan, startIndexOfLink, startIndexOfLink + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.highlightColor = android.graphics.Color.TRANSPARENT // Prevent the backgroundColor from turning into highlight color when the ClickableSpan is clicked.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // SPANNABLE keeps the spans attached so the styled name is drawn.
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }


    /**
     * Method to update all notification as read and change its
     * background to white.
     * */
    fun setAllNotificationAsRead() {
        // This does not refresh any rows. Rows already on screen keep their alpha until the caller
        // triggers a rebind.
        isAllNotificationRead = true
    }


    /**
     * ViewHolder to show loading more progress at bottom.
     *
     * */
    inner class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Return total notification size
     * */
    override fun getItemCount(): Int {
        return notificationModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // The let block returns its input unchanged. VIEW_TYPE_ITEM is used only when the row's
        // viewType is null. An out-of-range position still throws in get.
        return notificationModels?.get(position)?.viewType.let {
            it
        } ?: return Constants.VIEW_TYPE_ITEM
    }

    /**
     * On click callback for all the view
     * */
    override fun onClick(view: View) {
        // A click within 1000 ms of the last accepted click is dropped. Only an accepted click
        // moves the time stamp.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Views that were never given a position tag are ignored.
        if (view.tag != null) {
            val index = view.tag as Int
            onItemClick.onItemClick(index, view)
        }
    }

}
