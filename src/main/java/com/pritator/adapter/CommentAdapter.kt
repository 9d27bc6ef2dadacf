/*
 * Renders a list of comments in a RecyclerView, where each model's viewType picks either a full
 * comment row or a progress row. For a comment row, setData fills in the name, date, text, counts,
 * like state and avatar. It also builds a nested ReplyAdapter for that comment's replies and turns
 * the comment's tag ranges into clickable spans that report to OnItemClick.onTagClick. The reply,
 * show-reply and like views share this adapter as their click listener: each view's tag holds the
 * row position, and onClick forwards that position after a time-based debounce.
 * setOnReplyItemClickListner must be called before any comment row is bound, because setData uses
 * onReplyItemClick with !!. makeTextViewResizable and addClickablePartTextViewResizable call each
 * other to switch a TextView between a truncated form ending in a link and its full text.
 */
package com.pritator.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.model.comments.CommentsModel
import com.pritator.model.comments.TagModel
import com.pritator.util.Constants
import com.pritator.util.MySpannable
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants

/**
 * The list is stored as given and read on every bind, so later changes to it show only after
 * RecyclerView is told about them.
 */
class CommentAdapter(private val context: Context, private val commentModels: List<CommentsModel>?, private val onItemClick: OnItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {
    /**
     * Holds the elapsedRealtime of the last accepted click and is shared by every row, so a click
     * on one row also blocks quick clicks on other rows.
     */
    private var lastClickedTime: Long = 0
    /**
     * Handed to every ReplyAdapter built in setData.
     */
    private var onReplyItemClick: ReplyAdapter.OnReplyItemClick? = null
    /**
     * Reassigned on every comment bind, so it only refers to the adapter of the row bound most
     * recently.
     */
    private lateinit var replyAdapter: ReplyAdapter
    /**
     * viewType comes from getItemViewType, and any value other than VIEW_TYPE_ITEM gets the
     * progress layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == Constants.VIEW_TYPE_ITEM) {
            MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_comments, parent, false))
        } else {
            LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_progress, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Loading rows show only the inflated spinner, so they need no binding.
        when (commentModels!![position].viewType) {
            Constants.VIEW_TYPE_ITEM -> {
                setData(holder as CommentAdapter.MyViewHolder, position)
            }
            Constants.VIEW_TYPE_LOADING -> {
            }
        }
    }

    private fun manageLikeUnlikeStatus(tbLike: ToggleButton, isLike: Boolean) {
        tbLike.isChecked = isLike
    }

    /**
     * Marks each tag range of the comment text as clickable; on failure the plain comment is shown.
     */
    private fun makeLinks(tagModels: java.util.ArrayList<TagModel>?, commentText: String?, textView: TextView) {
        if (tagModels != null && tagModels.size > 0) {
            try {
                // Spans the text already on the view, so setData must set tvComment first;
                // startPos and endPosition are offsets into that text, which is the empty
                // placeholder when the comment is empty.
                val text: CharSequence = textView.text
                val spannable: Spannable = SpannableString(text)
                for (i in tagModels.indices) {
                    // setSpan throws when a range falls outside the text; for example, a
                    // 10-character comment with a tag from 5 to 12 lands in the catch below.
                    spannable.setSpan(TagClickableSpan(tagModels[i]), tagModels[i].startPos, tagModels[i].endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // LinkMovementMethod is what passes touches on to the ClickableSpans, and the
                // transparent highlight hides the pressed-link background.
                textView.highlightColor = Color.TRANSPARENT
                textView.movementMethod = LinkMovementMethod.getInstance()
                textView.setText(spannable, TextView.BufferType.SPANNABLE)
            } catch (e: Exception) {
                e.printStackTrace()
                // The spannable was never applied, so this resets the view to the plain comment
                // with no tag spans at all.
                setTextualData(textView, commentText)
            }
        }
    }

    private fun setData(holder: CommentAdapter.MyViewHolder, position: Int) {
        val commentModel: CommentsModel = commentModels!![position]
        // The positions are rewritten on every bind, so a recycled row reports its current
        // position in onClick.
        holder.tvReplyOnComments.tag = position
        holder.tvshowReply.tag = position
        holder.tbCommentLike.tag = position
        // A new layout manager and ReplyAdapter are built for each bind, since the reply list
        // belongs to this one comment.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        holder.rvReply.layoutManager = layoutManager
        replyAdapter = ReplyAdapter(context, commentModels!![position].replies, onReplyItemClick!!)
        holder.rvReply.adapter = replyAdapter
        holder.rvReply.setHasFixedSize(true)
        holder.rvReply.isNestedScrollingEnabled = false
        // The comment is labelled "You" when its user id matches the stored user id, whose default
        // is 0.
        if (commentModel.user.id == Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)) setTextualData(holder.tvNameCelebs, "You") else setTextualData(holder.tvNameCelebs, commentModel.user.user_name)
        // Only "Member" gets the check mark drawable. It is cleared first, because a recycled row
        // may still show it from an earlier Member.
        holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // The check mark is added only when user_name is not empty and user_type is the member
        // value.
        if (!TextUtils.isEmpty(commentModel.user.user_name)) when (commentModel.user.user_type) {
            WSConstants.WS_PARAM_MEMBER -> {
                holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                holder.tvNameCelebs.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.dimen_5dp)
            }
            WSConstants.WS_PARAM_FOLLWER -> {
            }
        }
        setTextualData(holder.tvCreatedAt, commentModel.created_date)
        setTextualData(holder.tvComment, commentModel.comment)
        setTextualData(holder.tvCommentCount, commentModel.reply_count.toString())
        // A count of zero hides the like count view instead of showing "0".
        if (commentModel.total_comment_likes != 0) {
            holder.tvCommentLikeCount.visibility = View.VISIBLE
            setTextualData(holder.tvCommentLikeCount, commentModel.total_comment_likes.toString())
        } else {
            holder.tvCommentLikeCount.visibility = View.GONE
        }
        manageLikeUnlikeStatus(holder.tbCommentLike, commentModel.is_like)
        // Must follow setTextualData for tvComment, because makeLinks spans the view's current
        // text.
        makeLinks(commentModel.commentTags as java.util.ArrayList<TagModel>, commentModel.comment, holder.tvComment)
        if (commentModel.reply_count == 1) holder.tvshowReply.text = context.getString(R.string.show_one_replies, commentModel.reply_count.toString()) else holder.tvshowReply.text = context.getString(R.string.show_replies, commentModel.reply_count.toString())
        ImageLoader.loadImage(context, holder.ivUserProfilePic, commentModel.user.user_thumb_avatar, R.drawable.ic_placeholder_profile)
        // Order: the label's visibility depends on the replies list size, then its text and the
        // list's visibility depend on isExpanded, which replaces the text set just above, then the
        // group depends on reply_count.
        manageLableShowReplyVisibility(position, holder)
        manageReplyVisibilty(commentModel, holder)
        manageCommentLayoutVisibilty(position, holder)
    }


    /**
     * Shows the given text, or the empty placeholder when it is null or empty.
     */
    private fun setTextualData(textView: TextView, data: String?) {
        textView.text = if (TextUtils.isEmpty(data)) context.getString(R.string.empty_text) else data
    }


    override fun getItemCount(): Int {
        return commentModels!!.size
    }

    /**
     * To avoid multiple clicks on the view, clicks within one second
     * of lastClickedTime are ignored
     */
    override fun onClick(v: View) {
        // For example, with a previous accepted click at 1000 ms, a click at 1200 ms is dropped
        // whenever MAX_CLICK_INTERVAL is greater than 200.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        // Only accepted clicks move the window, so a run of dropped clicks does not push the next
        // allowed click further away.
        lastClickedTime = SystemClock.elapsedRealtime()
        // Only Int tags are forwarded, which are the positions set in setData.
        if (v.tag != null && v.tag is Int) {
            val position: Int = v.tag as Int
            onItemClick.onItemClick(v, position)
        }
    }


    override fun onLongClick(v: View?): Boolean {
        // Always returns true, so the long press is consumed even when the tag is null and nothing
        // is forwarded.
        if (v!!.tag != null) {
            onItemClick.onItemLongClick(v)
        }
        return true
    }

    /**
     * Callbacks to the host: row clicks with their position, long presses with the view, and taps
     * on a comment tag.
     */
    interface OnItemClick {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View)
        fun onTagClick(tagModel: TagModel?)
    }

    override fun getItemViewType(position: Int): Int {
        // With a null list every position is treated as a comment row.
        return if (commentModels != null) commentModels!![position].viewType else Constants.VIEW_TYPE_ITEM
    }

    /**
     * Finds the row's views once, and registers the adapter as click listener for the reply,
     * show-reply and like views only.
     */
    inner class MyViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        val ivUserProfilePic: CircleImageView = view.findViewById(R.id.row_comments_ivUserProfilePic)
        val tvNameCelebs: TextView = view.findViewById(R.id.row_comments_tvNameCelebs)
        val tvCreatedAt: TextView = view.findViewById(R.id.tvCreatedAt)
        val tvComment: TextView = view.findViewById(R.id.tvComment)
        val tvCommentCount: TextView = view.findViewById(R.id.row_comments_tvCommentCount)
        val tvReplyOnComments: TextView = view.findViewById(R.id.tvReplyOnComments)
        val tvshowReply: TextView = view.findViewById(R.id.row_comments_tvshowReply)
        val rvReply: RecyclerView = view.findViewById(R.id.rvReply)
        val llComment: Group = view.findViewById(R.id.row_comment_llComment)
        var ibComment: ImageButton = view.findViewById(R.id.ibComment)
        var tbCommentLike: ToggleButton = view.findViewById(R.id.tbCommentLike)
        var tvCommentLikeCount: TextView = view.findViewById(R.id.tvCommentLikeCount)

        init {
            tvReplyOnComments.setOnClickListener(this@CommentAdapter)
            tvshowReply.setOnClickListener(this@CommentAdapter)
            tbCommentLike.setOnClickListener(this@CommentAdapter)
        }
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    private fun manageLableShowReplyVisibility(position: Int, holder: CommentAdapter.MyViewHolder) {
        // Visibility follows the size of the replies list, while the label text follows
        // reply_count.
        if (commentModels!![position].replies.size > 0) holder.tvshowReply.visibility = View.VISIBLE else holder.tvshowReply.visibility = View.GONE
    }

    private fun manageReplyVisibilty(commentModel: CommentsModel, holder: CommentAdapter.MyViewHolder) {

        // For example, a collapsed comment with reply_count 1 shows show_one_replies filled with
        // "1" and hides the reply list; an expanded one shows hide_one_reply and the list.
        if (commentModel.isExpanded) {
            if (commentModel.reply_count == 1) holder.tvshowReply.text = context.getString(R.string.hide_one_reply) else holder.tvshowReply.text = context.getString(R.string.hide_replies)
            holder.rvReply.visibility = View.VISIBLE
        } else {
            if (commentModel.reply_count == 1) holder.tvshowReply.text = context.getString(R.string.show_one_replies, commentModel.reply_count.toString()) else holder.tvshowReply.text = context.getString(R.string.show_replies, commentModel.reply_count.toString())
            holder.rvReply.visibility = View.GONE
        }
    }

    private fun manageCommentLayoutVisibilty(position: Int, holder: CommentAdapter.MyViewHolder) {
        // The group is shown only when reply_count is not zero.
        if (commentModels!![position].reply_count != 0) {
            holder.llComment.visibility = View.VISIBLE
        } else {
            holder.llComment.visibility = View.GONE
        }
    }

    /**
     * Once laid out, cuts the text after maxLine lines (0: first line, negative: whole text)
     * and appends a clickable expandText that toggles between collapsed and expanded.
     */
    private fun makeTextViewResizable(tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean) {
        // The full text is saved in the tag only once, before any truncation, so the "more" and
        // "less" clicks can restore it.
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        // Line ends are known only after layout, so the work waits for a layout pass that has a
        // Layout and then removes the listener so it runs once.
        tv.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val text: String
                val strSpanned: Spanned
                if (tv.layout != null) {
                    tv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    when {
                        maxLine == 0 -> {
                            // For example, if the first line ends at index 40 and expandText is
                            // "more", characters 0 to 36 are kept and " more" is appended.
                            val lineEndIndex = tv.layout.getLineEnd(0)
                            text = tv.text.subSequence(0,
                                    lineEndIndex - expandText.length + 1).toString() + " " + expandText
                            tv.text = text
                            tv.movementMethod = LinkMovementMethod.getInstance()
                            // On N and later the legacy mode flag is passed; the text is parsed as
                            // HTML in both branches.
                            strSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                            else Html.fromHtml(tv.text.toString())
                            tv.setText(addClickablePartTextViewResizable(strSpanned, tv, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE)
                        }
                        // The same cut as above, but at the end of line maxLine, and only when the
                        // text has at least that many lines.
                        maxLine > 0 && tv.lineCount >= maxLine -> {
                            val lineEndIndex = tv.layout.getLineEnd(maxLine - 1)
                            text = tv.text.subSequence(0,
                                    lineEndIndex - expandText.length + 1).toString() + " " + expandText
                            tv.text = text
                            tv.movementMethod = LinkMovementMethod.getInstance()
                            strSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                            else Html.fromHtml(tv.text.toString())
                            tv.setText(addClickablePartTextViewResizable(strSpanned, tv, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE)
                        }
                        else -> {
                            // A negative maxLine, or text with fewer lines than maxLine, keeps the
                            // whole laid-out text and appends expandText.
                            val lineEndIndex = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                            text = tv.text.subSequence(0, lineEndIndex).toString() + " " + expandText
                            tv.text = text
                            tv.movementMethod = LinkMovementMethod.getInstance()
                            strSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                            else Html.fromHtml(tv.text.toString())
                            tv.setText(addClickablePartTextViewResizable(strSpanned, tv, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE)
                        }
                    }
                }
            }
        })
    }

    private fun addClickablePartTextViewResizable(strSpanned: Spanned, tv: TextView,
                                                  spanableText: String, viewMore: Boolean): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        // The clickable range starts at the first place str contains spanableText, found with
        // indexOf.
        if (str.contains(spanableText)) {
            ssb.setSpan(object : MySpannable(false) {
                override fun onClick(widget: View) {
                    // "more" restores the saved full text and shows it whole with a "less" link;
                    // "less" restores it and cuts it back to two lines with a "more" link.
                    if (viewMore) {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, -1, "less", false)
                    } else {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, 2, "more", true)
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length, 0)
        }
        return ssb
    }

    /**
     * Must be called before the first comment row binds.
     */
    fun setOnReplyItemClickListner(onReplyItemClick: ReplyAdapter.OnReplyItemClick) {
        this.onReplyItemClick = onReplyItemClick
    }

    /*----------------------------CLICKABLE SPAN FOR EACH TAG OF A COMMENT------------------------*/
    inner class TagClickableSpan(private var tagModel: TagModel) : ClickableSpan() {
        override fun onClick(widget: View) {
            onItemClick.onTagClick(tagModel)
        }

        /**
         * Tags are drawn bold in the primary color without an underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(context, R.color.colorPrimary)
            ds.isUnderlineText = false
            ds.typeface = Typeface.DEFAULT_BOLD
        }

    }
}
