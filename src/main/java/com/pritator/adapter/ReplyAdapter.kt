/*
 * Binds a list of ReplyModel entries to row_reply rows, where each row shows the author's name,
 * date, reply text, like count, avatar and like state. The name reads "You" when the author's id
 * matches the stored user id, and member authors get a check mark. Tagged ranges in the reply text
 * are restyled as bold white spans by makeLinks, which must run after the reply text is set
 * because it spans whatever text the view already holds. Taps on the reply label and the like
 * toggle go to the adapter's single onClick, which drops rapid repeats and forwards the row
 * position to OnReplyItemClick.
 */
package com.pritator.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.model.comments.ReplyModel
import com.pritator.model.comments.TagModel
import com.pritator.util.Constants
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants

class ReplyAdapter(private val context: Context, private val replyModels: MutableList<ReplyModel>,
                   private val onReplyItemClick: OnReplyItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Elapsed-realtime of the last accepted click, shared by every row, so a tap on any row within
     * the interval after an accepted tap on another row is ignored too.
     */
    private var lastClickedTime: Long = 0

    /**
     * Receives the position stored in the tapped view's tag and the view itself, so the receiver
     * can tell tvReply from tbReplyLike by its id.
     */
    interface OnReplyItemClick {
        fun onReplyItemClick(position: Int, view: View)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {        // inflating recycler item view
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_reply, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {        // populate item with recycler view
        setData(holder as MyViewHolder, position)
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        val replyModel = replyModels[position]
        // Tags are rewritten on every bind because holders are recycled across positions; onClick
        // reads them back as the position.
        holder.tvReply.tag = position
        holder.tbReplyLike.tag = position

        // The author id is compared with the user id read from Preference, passing 0 as the
        // default argument.
        if (replyModel.user.id == Preference.getInstance()[Preference.PREFERENCE_USER_ID, 0]) {
            setTextualData(holder.tvNameCelebs, "You")            // My comment set the name as "You"
        } else {
            setTextualData(holder.tvNameCelebs, replyModel.user.user_name)
        }

        // Cleared first, because a recycled row may still show a Member's check mark.
        holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // The check mark is considered only when a user name is present, so a nameless member row
        // keeps the cleared drawable.
        if (!TextUtils.isEmpty(replyModel.user.user_name)) {
            when (replyModel.user.user_type) {
                WSConstants.WS_PARAM_MEMBER -> {
                    holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                    holder.tvNameCelebs.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.dimen_5dp)
                }
                WSConstants.WS_PARAM_FOLLWER -> {

                }
            }
        }
        setTextualData(holder.tvCreatedAt, replyModel.created_date)
        setTextualData(holder.tvCommentReply, replyModel.replyComment)
        // Both branches set visibility because a recycled row may still hide or show the count
        // from its previous item; zero likes hides it.
        if (replyModel.total_comment_likes != 0) {
            holder.tvReplyLikeCount.visibility = View.VISIBLE
            setTextualData(holder.tvReplyLikeCount, replyModel.total_comment_likes.toString())
        } else {
            holder.tvReplyLikeCount.visibility = View.GONE
        }
        ImageLoader.loadImage(context, holder.ivUserProfilePic, replyModel.user.user_thumb_avatar, R.drawable.ic_placeholder_profile)
        // Setting isChecked does not invoke the OnClickListener attached in the holder, so binding
        // does not report a like tap.
        manageLikeUnlikeStatus(holder.tbReplyLike, replyModel.is_like)

        // Tag positions are character offsets into the reply text set above.
        makeLinks(replyModel.replyTags as ArrayList<TagModel>, replyModel.replyComment, holder.tvCommentReply)
    }

    override fun getItemCount(): Int {
        return replyModels.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {           // Extending view holder class to recycler item view

        val ivUserProfilePic: CircleImageView
        val tvNameCelebs: TextView
        val tvCreatedAt: TextView
        val tvReplyLikeCount: TextView
        val tvCommentReply: TextView
        val tvReply: TextView
        val tbReplyLike: ToggleButton

        init {
            ivUserProfilePic = itemView.findViewById(R.id.ivReplyUserProfilePic)
            tvNameCelebs = itemView.findViewById(R.id.tvNameCelebs)
            tvCreatedAt = itemView.findViewById(R.id.tvReplyCreatedAt)
            tvReplyLikeCount = itemView.findViewById(R.id.tvReplyLikeCount)
            tvCommentReply = itemView.findViewById(R.id.tvCommentReply)
            tvReply = itemView.findViewById(R.id.tvReply)
            tbReplyLike = itemView.findViewById(R.id.tbReplyLike)

            tvReply.setOnClickListener(this@ReplyAdapter)
            tbReplyLike.setOnClickListener(this@ReplyAdapter)

        }
    }

    override fun onClick(view: View) {
        // A rejected tap leaves lastClickedTime unchanged, so the interval is measured from the
        // last accepted tap, not from the last attempt.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        val id = view.id
        // Views with no position tag are ignored.
        if (view.tag != null) {
            val position = view.tag as Int
            when (id) {

                R.id.tvReply, R.id.tbReplyLike -> onReplyItemClick.onReplyItemClick(position, view)
            }
        }
    }

    private fun setTextualData(textView: TextView, data: String?) {          // populate text data to text view
        // Null and empty input both become an empty string.
        textView.text = if (TextUtils.isEmpty(data)) "" else data
    }

    private fun manageLikeUnlikeStatus(tbLike: ToggleButton, isLike: Boolean) {
        tbLike.isChecked = isLike
    }

    /**
     * With a null or empty tag list the view keeps the plain text already set.
     */
    private fun makeLinks(tagModels: ArrayList<TagModel>?, text: String?, textView: TextView) {

        if (tagModels != null && tagModels.size > 0) {
            try {
                val viewText = textView.text
                val spannable = SpannableString(viewText)

                run {
                    var i = 0
                    val linksSize = tagModels.size
                    while (i < linksSize) {
                        val tag = tagModels[i]
                        // Each tag spans startPos up to endPosition; for "@user hi" a tag of 0 and
                        // 5 covers "@user". Positions outside the text make setSpan throw, which
                        // the catch below handles.
                        spannable.setSpan(TagClickableSpan(tag), tagModels[i].startPos,
                                tagModels[i].endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i += 1
                    }
                }
                // A transparent highlight keeps a tapped span from showing the default press
                // background.
                textView.highlightColor = Color.TRANSPARENT
                // LinkMovementMethod is what routes taps on the text to ClickableSpan instances.
                textView.movementMethod = LinkMovementMethod.getInstance()
                textView.setText(spannable, TextView.BufferType.SPANNABLE)
            } catch (e: Exception) {
                e.printStackTrace()
                setTextualData(textView, text)
            }

        }
    }

    /**
     * Styles tagged text white and bold with no underline.
     */
    inner class TagClickableSpan(private var tagModel: TagModel) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(context, R.color.colorWhite)
            ds.isUnderlineText = false
            ds.typeface = Typeface.DEFAULT_BOLD
        }

        override fun onClick(widget: View) {

        }
    }
}
