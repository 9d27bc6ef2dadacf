/*
 * Shows one home post or advertisement with its paged comments, and lets the user like the post,
 * like and reply to comments, mention users with @, share a deep link and report the author.
 * Loading runs in a fixed order: loadData hides the body, AsyncGetDetails fetches the post into
 * postModel, setPostData fills the header, and only then does AsyncGetComments fetch comment
 * pages, which setData appends to commentModels. Like, comment, reply and report actions go
 * through enqueued Retrofit calls whose callbacks check isAdded before they touch the shared
 * models and the adapter. Reply targets are carried from a tap to the post button in
 * isReplyClicked, isReplyOnReplyClicked, parent_id and pos. Post-level like and comment changes
 * are pushed back to the caller through OnCommentListener, keyed by postPosition.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.pritator.AkaApp
import com.pritator.R
import com.pritator.activity.BaseActivity
import com.pritator.activity.FullScreenImageActivity
import com.pritator.activity.PlayVideoActivity
import com.pritator.adapter.CommentAdapter
import com.pritator.adapter.ReplyAdapter
import com.pritator.adapter.TagsAdapter
import com.pritator.bubblepicker.getViewsFormat
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.comments.CommentData
import com.pritator.model.comments.CommentPostModel
import com.pritator.model.comments.CommentTestResponse
import com.pritator.model.comments.CommentsModel
import com.pritator.model.comments.ReplyModel
import com.pritator.model.comments.TagModel
import com.pritator.model.comments.addComment.PostCommentReqModel
import com.pritator.model.comments.addComment.PostCommentResponse
import com.pritator.model.comments.addReply.PostReplyResponse
import com.pritator.model.home_post.PostModel
import com.pritator.model.like_unlike.LikeUnlikeCommentReqModel
import com.pritator.model.like_unlike.LikeUnlikeReqModel
import com.pritator.model.like_unlike.LikeUnlikeResponse
import com.pritator.model.report.ReportUserReqModel
import com.pritator.model.taglist.TagData
import com.pritator.model.taglist.TagListResponse
import com.pritator.model.taglist.TagUserData
import com.pritator.model.user.UserModel
import com.pritator.util.ActivityUtils
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.MentionableCustom
import com.pritator.util.MySpannable
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.util.imageloader.ImageLoader
import com.pritator.util.spacingdecorator.GridSpacingItemDecoration
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.like.LikeButton
import com.like.OnLikeListener
import com.linkedin.android.spyglass.mentions.MentionSpan
import com.linkedin.android.spyglass.mentions.MentionsEditable
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

import kotlinx.android.synthetic.main.dialog_report_member_action.view.*
import kotlinx.android.synthetic.main.fragment_comments.view.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is its own listener for taps on comment rows, reply rows and tag suggestions. It is
 * also the spyglass QueryTokenReceiver and SuggestionsVisibilityManager for the mention editor
 * etPostComment, and these interfaces connect the adapters and the editor back to the methods
 * below.
 */
class CommentsFragment : BaseFragment(), CommentAdapter.OnItemClick, TagsAdapter.OnItemClick, QueryTokenReceiver,
    SuggestionsVisibilityManager, ReplyAdapter.OnReplyItemClick {

    /**
     * Adapter over commentModels. It holds the same list instance, so every change to
     * commentModels has to be followed by a notify call on this adapter.
     */
    private var commentAdapter: CommentAdapter? = null
    /**
     * Comments in adapter order. setData appends each new page at the end, a newly posted comment
     * is inserted at index 0, and loadMoreModel sits at the end as a loading row while a page is
     * being fetched.
     */
    private var commentModels: ArrayList<CommentsModel>? = null
    /**
     * True from the moment the scroll listener starts a page fetch until setData runs, so further
     * scrolling cannot start a second fetch for the same page.
     */
    private var isLoading = false
    /**
     * 1-based page to request next.
     */
    private var nextPage = 1
    /**
     * Paging position the server reported for the last fetched page. Scroll paging is allowed only
     * while current_page is below last_page. Both start at 0, so nothing is paged until the first
     * page arrives.
     */
    private var current_page = 0
    private var last_page = 0
    /**
     * Kept so that a new comments fetch starts only when there is no earlier task or the earlier
     * one has FINISHED; the scroll listener also reads its status.
     */
    private var asyncGetComments: AsyncGetComments? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Child indexes of the vfMain flipper: VIEW_IMAGE shows the post, and VIEW_TAGS shows the
     * mention suggestion list.
     */
    private var VIEW_IMAGE = 0
    private val VIEW_TAGS = 1
    private var tagModels: ArrayList<TagModel>? = null
    /**
     * Backing list of tagsAdapter. It is cleared and refilled in place so the adapter keeps seeing
     * the same instance.
     */
    private var userModels: ArrayList<TagUserData>? = null
    private var tagsAdapter: TagsAdapter? = null
    private var asyncGetTags: AsyncGetTags? = null
    private var apiCall: Call<ResponseBody>? = null
    /**
     * Sentinel row whose viewType is VIEW_TYPE_LOADING. addLoadMore and removeLoadMore add it to
     * and remove it from commentModels to show a loading footer.
     */
    private var loadMoreModel: CommentsModel? = null
    /**
     * Post or advertisement id read from the arguments. A value of 0 means none was supplied, and
     * initializeComponent then pops the fragment.
     */
    private var postId: Int? = 0
    /**
     * Holds WS_PARAM_HOME_POST or WS_PARAM_HOME_ADVERTISE. It decides whether the owner is read
     * from user or from client, and it is sent as the type with the requests.
     */
    private var homePostAdvertiseType: String? = ""
    private var userId: Int? = 0
    /**
     * Set when the user taps reply on a comment or on a reply. commentOnPost reads whichever flag
     * is set, clears it and sends a reply instead of a top-level comment.
     */
    private var isReplyClicked: Boolean = false
    private var isReplyOnReplyClicked: Boolean = false
    /**
     * Id of the top-level comment that a reply will be attached to. pos is that comment's index in
     * commentModels. Both are overwritten by every reply, reply-like and show-replies tap.
     */
    private var parent_id: Int = 0
    private var pos: Int = 0
    private var asyncGetDetails: AsyncGetDetails? = null
    /**
     * Screen width in pixels, used as the post image width when its height is derived from the
     * aspect ratio.
     */
    private val widthPixels = AkaApp.getInstance().resources.displayMetrics.widthPixels
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. Taps that arrive within
     * MAX_CLICK_INTERVAL of it are dropped.
     */
    private var lastClickedTime: Long = 0
    private var likeUnlikeReqModel: LikeUnlikeReqModel? = null
    private var likeUnlikeCommentReqModel: LikeUnlikeCommentReqModel? = null
    private var onCommentListener: OnCommentListener? = null
    private var postModel: PostModel? = null
    private var reportMemberDialog: BottomSheetDialog? = null
    private var reportUserReqModel: ReportUserReqModel? = null
    /**
     * Tells the success callback in callLikeUnLikeComment whether position refers to a reply of
     * commentModels[pos] or to a top-level comment.
     */
    private var isReplyLikeClicked: Boolean = false

    /**
     * Sends a like request and changes no UI or model. Failures are ignored, and a success status
     * simply returns, so the result has no visible effect.
     */
    private fun callLikeUnLikePost(likeUnlikeReqModel: LikeUnlikeReqModel) {
        WSUtils.getPostClient()!!.likeUnlikePost(WSUtils.headers, likeUnlikeReqModel).enqueue(object : Callback<LikeUnlikeResponse> {
            override fun onFailure(call: Call<LikeUnlikeResponse?>?, t: Throwable?) {
            }

            override fun onResponse(call: Call<LikeUnlikeResponse?>, response: Response<LikeUnlikeResponse?>) {
                if (response.isSuccessful) {
                    val status: Int = response.body()!!.settings!!.status!!
                    val message: String = response.body()!!.settings!!.message!!
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        return
                    }
                }
            }

        })
    }

    /**
     * Copies homePostAdvertiseType into likeUnlikeReqModel.type. Any other value leaves the type
     * as the model was created. likeUnlikeReqModel must already be assigned, or the !! throws.
     */
    private fun setHomePostAdvertisementTypeForLike() {
        when (homePostAdvertiseType) {
            WSConstants.WS_PARAM_HOME_POST -> {
                likeUnlikeReqModel!!.type = WSConstants.WS_PARAM_HOME_POST
            }
            WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                likeUnlikeReqModel!!.type = WSConstants.WS_PARAM_HOME_ADVERTISE
            }
        }
    }

    /**
     * Every step goes through requireView(), so this runs only after the view exists. It reads the
     * arguments, wires the list, paging and the mention editor, then starts loadData. The post
     * header is filled later, by AsyncGetDetails.
     */
    override fun initializeComponent(view: View) {
        setTitle(getString(R.string.comments))

        // The loading sentinel and the list are created before the adapter, so the adapter is
        // built over this exact list.
        loadMoreModel = CommentsModel()
        loadMoreModel!!.viewType = Constants.VIEW_TYPE_LOADING
        commentModels = ArrayList<CommentsModel>()
        requireView().footerBackground.setBackgroundColor(0)
        if (arguments != null) {
            if (requireArguments().containsKey(Constants.BUNDLE_ID)) {
                postId = requireArguments().getInt(Constants.BUNDLE_ID, 0)
                homePostAdvertiseType = requireArguments().getString(Constants.BUNDLE_HOME_POST_OR_ADVERTISEMENT, WSConstants.WS_PARAM_HOME_POST)
                Log.e(TAG + "homePostAdvertiseType", homePostAdvertiseType)
            }
        }

        // With no post id there is nothing to load, so the fragment asks to be popped.
        // popBackStack is asynchronous, so the rest of this method still runs.
        if (postId == 0){
            fragmentManager!!.popBackStack()
        }

        val likeReqModel = LikeUnlikeReqModel(postId ?: 0)
        likeReqModel.like = 1
        likeReqModel.type = homePostAdvertiseType
        callLikeUnLikePost(likeReqModel)

        // The current user's id. setPostData compares it with the post owner to hide the report
        // menu on the user's own post.
        userId = Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)
        requireView().ibMenuDots.visibility = View.GONE
        val mSpacing = resources.getDimensionPixelSize(R.dimen.dimen_10dp)!!
        requireView().rvComments.addItemDecoration(GridSpacingItemDecoration(1, mSpacing, false))
        commentAdapter = CommentAdapter(requireActivity(), commentModels!!, this)
        commentAdapter!!.setOnReplyItemClickListner(this)
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The listener is attached before data exists and stays idle until the first page sets
        // last_page.
        requireView().rvComments.addOnScrollListener(onScrollListener)
        requireView().rvComments.layoutManager = layoutManager
        requireView().rvComments.adapter = commentAdapter

        // Starts the details-then-comments loading chain.
        loadData()

        requireView().tvPost.setOnClickListener(this)
        requireView().ibPlay.setOnClickListener(this)
        requireView().flPost.setOnClickListener(this)
        requireView().ibMenuDots.setOnClickListener(this)
        requireView().ibShare.setOnClickListener(this)

        // This must run before any text can be typed, because cancelRunningQuery and onTagSelect
        // dereference userModels and tagsAdapter, which are created here.
        initializeTagsAdapter()
        ImageLoader.loadImage(activity, requireView().ivMyProfilePic, Preference.getInstance().get(Preference.PREFERENCE_USER_THUMB_PHOTO, ""), R.drawable.ic_placeholder_profile)

        // Both callbacks take their direction from postModel.is_like, not from which callback
        // fired. The shown count changes at once, and is_like flips only when the server confirms
        // in callLikeUnLikeCommentPost. Taps made before postModel has loaded are ignored.
        requireView().tbLike.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {

                likeButton.setLikeDrawableRes(R.drawable.like_selected);
                if(postModel!=null){
                    likeUnlikeReqModel = LikeUnlikeReqModel()
                    likeUnlikeReqModel!!.post_id = postModel!!.id
                    setHomePostAdvertisementTypeForLike()
                    // Example: with is_like false and 10 likes, the label shows 11 and like = 1 is
                    // sent; if the response reports success, is_like becomes true.
                    if (postModel!!.is_like) {
                        decreasePostLikeCount()
                        likeUnlikeReqModel!!.like = 0
                    } else {
                        increasePostLikeCount()
                        likeUnlikeReqModel!!.like = 1
                    }
                    if (NetworkUtils.isOnline(activity, true, true, true)) {
                        callLikeUnLikeCommentPost(likeUnlikeReqModel!!)
                    }
                }
            }

            override fun unLiked(likeButton: LikeButton) {
                likeButton.setUnlikeDrawableRes(R.drawable.like_unseleted);
                if(postModel!=null){
                    likeUnlikeReqModel = LikeUnlikeReqModel()
                    likeUnlikeReqModel!!.post_id = postModel!!.id
                    setHomePostAdvertisementTypeForLike()
                    if (postModel!!.is_like) {
                        decreasePostLikeCount()
                        likeUnlikeReqModel!!.like = 0
                    } else {
                        increasePostLikeCount()
                        likeUnlikeReqModel!!.like = 1
                    }
                    if (NetworkUtils.isOnline(activity, true, true, true)) {
                        callLikeUnLikeCommentPost(likeUnlikeReqModel!!)
                    }
                }
            }
        })
    }

    /**
     * Restarts the details-then-comments chain from page 1, with the progress bar shown until
     * AsyncGetDetails finishes.
     */
    override fun reloadData() {
        setProgressBarVisible(true)
        loadData()
    }

    /**
     * Starts AsyncGetDetails only when none exists or the last one has FINISHED, so repeated
     * reloads do not overlap. When offline it stops the shimmer and shows the empty view instead.
     */
    private fun callAsyncGetDetails() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            if (null == asyncGetDetails || AsyncTask.Status.FINISHED == asyncGetDetails!!.getStatus()) {
                asyncGetDetails = AsyncGetDetails()
                asyncGetDetails!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            setProgressBarVisible(false)
            requireView().shimmer_layout_comments.stopShimmerAnimation()
            requireView().shimmer_layout_comments.visibility = View.GONE
            setEmptyView(true)
        }
    }

    /**
     * Resets paging to page 1 and hides the post body, the separator and the comment bar. setData
     * and manageCommentVisibilityMember show them again once data arrives.
     */
    private fun loadData() {
        nextPage = 1
        setEmptyView(false)
        requireView().svMain.visibility = View.GONE
        requireView().view_sepretor_comment.visibility = View.GONE
        requireView().llComment.visibility = View.GONE
        callAsyncGetDetails()
    }

    /**
     * Uses the same single-task guard as callAsyncGetDetails. The task reads nextPage, so nextPage
     * must already hold the page to fetch.
     */
    private fun callAsyncGetComments() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            if (null == asyncGetComments || AsyncTask.Status.FINISHED == asyncGetComments!!.status) {
                asyncGetComments = AsyncGetComments()
                asyncGetComments!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            requireView().shimmer_layout_comments.stopShimmerAnimation()
            requireView().shimmer_layout_comments.visibility = View.GONE
        }
    }

    /**
     * Takes the loading sentinel out of the list if it is there, then refreshes the whole adapter.
     */
    private fun removeLoadMore() {
        if (null != commentModels && commentModels!!.contains(loadMoreModel)) {
            commentModels!!.remove(loadMoreModel)
            commentAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Appends the loading sentinel at most once. The notify is posted to a Handler instead of
     * being called directly, so it runs after the current RecyclerView scroll callback returns.
     */
    private fun addLoadMore() {
        if (null != commentModels && !commentModels!!.contains(loadMoreModel)) {
            commentModels!!.add(loadMoreModel!!)
            val handler = Handler()
            handler.post { commentAdapter!!.notifyDataSetChanged() }
        }
    }

    /**
     * Paging trigger. A page is requested only when more pages exist, the previous comments task
     * has finished, no fetch is in progress, Util.needLoadMore agrees for the layout manager and a
     * network is available. It then starts the fetch, shows the loading row and sets isLoading,
     * which setData clears.
     */
    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Example: after page 1 of 3 arrives, current_page is 1 and last_page is 3, so paging
            // stays on. After page 3, 3 < 3 is false and scrolling stops requesting pages.
            if (current_page < last_page) {
                if (null != asyncGetComments && AsyncTask.Status.FINISHED == asyncGetComments!!.status && !isLoading) {
                    val needToLoadMore: Boolean = Util.needLoadMore(layoutManager!!)
                    if (needToLoadMore) {
                        if (NetworkUtils.isNetworkAvailable(requireActivity())) {
                            callAsyncGetComments()
                            addLoadMore()
                            isLoading = true
                        }
                    }
                }
            }
        }
    }

    /**
     * The keyboard is hidden before the debounce check, so even a dropped tap closes it. Each view
     * then maps to one action, and taps on flPost and ibPlay act only when post_type matches.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        Util.hideSoftKeyBoard(context, v)
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL)
            return
        lastClickedTime = SystemClock.elapsedRealtime()
        if (v == requireView().tvPost) {
            Log.v("in comment ", "comment click")
            val comment: String = requireView().etPostComment.text.toString()
            // Input that trims to empty sends nothing. For either known type the click ends in
            // commentOnPost. Any other homePostAdvertiseType sends nothing.
            if (comment.trim { it <= ' ' }.length > 0) {
                when (homePostAdvertiseType) {
                    WSConstants.WS_PARAM_HOME_POST -> {
                        if (userId == postModel!!.user_id) {
                            commentOnPost()
                        } else {
                            commentOnPost()
                        }
                    }
                    WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                        commentOnPost()
                    }
                }
            }
        } else if (v == requireView().flPost) {
            if (postModel!!.post_type.equals("Image")) {
                launchFullScreenImage()
            }
        } else if (v == requireView().ibMenuDots) {
            openReportMemberBottomsheetDialog()
        } else if (v == requireView().ibPlay) {
            if (postModel!!.post_type.equals("Video")) {
                launchVideoScreen()
            }
        } else if (v == requireView().ibShare) {
            shareDeepLink()
        }
    }

    /**
     * Builds one request from the editor: the trimmed text, the post type and the mentions as a
     * JSON array string. If a reply flag is set, that flag is cleared and parent_id goes to the
     * reply endpoint. Otherwise parent_id 0 goes to the comment endpoint.
     */
    private fun commentOnPost() {
        val postCommentReqModel = PostCommentReqModel()
        postCommentReqModel.post_id = postModel!!.id
        val comment: String = requireView().etPostComment.text.toString()
        postCommentReqModel.comment = comment.trim { it <= ' ' }
        when (homePostAdvertiseType) {
            WSConstants.WS_PARAM_HOME_POST -> {
                postCommentReqModel.type = WSConstants.WS_PARAM_HOME_POST
            }
            WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                postCommentReqModel.type = WSConstants.WS_PARAM_HOME_ADVERTISE
            }
        }
        // getTags always returns a list, so tags is always filled, and with no mentions Gson
        // writes an empty array. Any serialisation error is only printed, and the comment is still
        // sent without tags.
        var tagString: JSONArray? = null
        try {
            tagModels = getTags()
            if (null != tagModels) {
                val listType = object : TypeToken<ArrayList<TagModel>>() {}.type
                val json: String = Gson().toJson(tagModels, listType)
                tagString = JSONArray(json)
                Log.e(TAG, tagString.toString())
                postCommentReqModel.tags = tagString.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // One flag is consumed per post. Both reply paths pass the pos captured at tap time, which
        // tells the callback which comment the reply belongs to.
        if (isReplyClicked) {
            postCommentReqModel.parent_id = parent_id

            isReplyClicked = false
            callPostReplyComment(postCommentReqModel, pos)
        } else if (isReplyOnReplyClicked) {
            postCommentReqModel.parent_id = parent_id

            isReplyOnReplyClicked = false
            callPostReplyComment(postCommentReqModel, pos)
        } else {
            postCommentReqModel.parent_id = 0
            callPostComment(postCommentReqModel)
        }
    }

    /**
     * Builds a Branch link that carries the post id, the post-or-advertisement type and the
     * navigation target as control parameters, then shares it through the chooser. The preview
     * image is the video preview for videos and the image URL for images, and other types leave it
     * empty.
     */
    private fun shareDeepLink() {
        val postId: String = postModel!!.id.toString()
        val description = postModel!!.description
        var postImageUrl: String? = ""
        when (postModel!!.post_type) {
            "Video" -> {
                postImageUrl = postModel!!.video_prev_img_url
            }
            "Image" -> {
                postImageUrl = postModel!!.img_url
            }
        }
        var postToNav: String? = ""
        if (homePostAdvertiseType.equals(WSConstants.WS_PARAM_HOME_ADVERTISE)) {
            postToNav = WSConstants.WS_PARAM_HOME_ADVERTISE
        } else if (homePostAdvertiseType.equals(WSConstants.WS_PARAM_HOME_POST)) {
            postToNav = WSConstants.WS_PARAM_HOME_POST
        }
        try {
            val buo = BranchUniversalObject()
            val lp = LinkProperties()
            buo.setCanonicalIdentifier("Content")
            buo.setTitle(getString(R.string.app_name))
            buo.setContentDescription(description)
            buo.setContentImageUrl(postImageUrl)
            buo.setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            buo.setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            lp.setFeature("Sharing")
            lp.addControlParameter(Constants.DEEP_LINK_POST_ID, postId)
            lp.addControlParameter(Constants.BUNDLE_HOME_POST_OR_ADVERTISEMENT, postToNav)
            lp.addControlParameter(Constants.DEEP_LINK_NAV_TO, Constants.DEEP_LINK_NAVIGATE_SCREEN_TYPE)
            // The short URL is produced within this call. A null result shows the generic error
            // toast instead of the share chooser.
            val shortUrl = buo.getShortUrl(requireActivity(), lp)
            Log.e(TAG + "shortUrl", "" + shortUrl)


            if(shortUrl!=null)
                Util.shareItem(activity, shortUrl, Constants.SHARE_POST_LINK_CHOOSER)
            else
                Toast.makeText(requireActivity(),getString(R.string.alert_some_error),Toast.LENGTH_SHORT).show()

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handles taps from comment rows, using the shared debounce. position indexes commentModels,
     * and each branch reads that entry directly, so the position must still match the list at tap
     * time.
     */
    override fun onItemClick(view: View, position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL)
            return
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view.id) {
            // Toggles the replies of this comment and records it as pos and parent_id. Later
            // reply-like taps and reply posts depend on these two values.
            R.id.row_comments_tvshowReply -> {

                val isSelected: Boolean = commentModels!![position].isExpanded
                commentModels!![position].isExpanded = !isSelected
                commentAdapter!!.notifyDataSetChanged()
                pos = position
                parent_id = commentModels!![position].id

                ((requireView().rvReply.itemAnimator) as SimpleItemAnimator).supportsChangeAnimations = true
            }
            // Like on a comment. The count changes at once and the request carries the opposite of
            // is_like; is_like flips only after a successful response. isReplyLikeClicked is not
            // set here, so the callback updates the top-level comment.
            R.id.tbCommentLike -> {
                 likeUnlikeCommentReqModel = LikeUnlikeCommentReqModel()
                likeUnlikeCommentReqModel!!.post_id= postModel!!.id
                likeUnlikeCommentReqModel!!.post_comment_id= commentModels!![position].id
                if (commentModels!![position].is_like) {
                    decreaseCommentLikeCount(position)
                    likeUnlikeCommentReqModel!!.like = 0
                }
                else {
                    increaseCommentLikeCount(position)
                    likeUnlikeCommentReqModel!!.like = 1
                }
                when (homePostAdvertiseType) {
                    WSConstants.WS_PARAM_HOME_POST -> {
                        likeUnlikeCommentReqModel!!.type = WSConstants.WS_PARAM_HOME_POST
                    }
                    WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                        likeUnlikeCommentReqModel!!.type = WSConstants.WS_PARAM_HOME_ADVERTISE
                    }
                }

                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    callLikeUnLikeComment(likeUnlikeCommentReqModel!!,position)
                }


            }
            // Reply to a comment. The editor is set to a one-character text, then a mention of the
            // comment's author is inserted. The reply flag, parent_id and pos are set so the next
            // post goes to callPostReplyComment.
            R.id.tvReplyOnComments -> {
                val tagModel = UserModel()
                tagModel.id = commentModels!![position].user.id
                tagModel.avatar_url = commentModels!![position].user.avatar_url
                tagModel.thumb_avatar_url = commentModels!![position].user.user_thumb_avatar
                tagModel.name = commentModels!![position].user.user_name
                tagModel.user_type = commentModels!![position].user.user_type
                requireView().etPostComment.setText("A")
                requireView().etPostComment.insertMention(tagModel)
                displaySuggestions(false)
                requireView().etPostComment.requestFocus()
                Util.showSoftKeyBoard(activity, requireView().etPostComment)

                isReplyClicked = true

                parent_id = commentModels!![position].id
                pos = position
                val comment: String = requireView().etPostComment.text.toString()
                if (comment.trim { it <= ' ' }.length > 0) {

                }
            }

        }
    }

    override fun onTagClick(tagModel: TagModel?) {
        if (null == tagModel) {
            return
        }
        if (!TextUtils.isEmpty(tagModel.taggedUserId) && TextUtils.isEmpty(tagModel.type)) {

        }
    }

    /**
     * Never goes below zero. Example: 2 likes becomes 1 and is shown; 1 becomes 0 and the label is
     * hidden; a count already at 0 only hides the label.
     */
    private fun decreasePostLikeCount() {
        if (postModel!!.total_likes > 0) {
            postModel!!.total_likes = postModel!!.total_likes - 1
            if (postModel!!.total_likes != 0) {
                requireView().tvLikeCount.visibility = View.VISIBLE
                setTextualData(requireView().tvLikeCount, postModel!!.total_likes.getViewsFormat())
            } else {
                requireView().tvLikeCount.visibility = View.INVISIBLE
            }
        } else if (postModel!!.total_likes == 0) {
            requireView().tvLikeCount.visibility = View.INVISIBLE
        }
    }

    /**
     * Adds one and shows the formatted count. The else branch is reached only if the count was -1
     * before.
     */
    private fun increasePostLikeCount() {
        postModel!!.total_likes = postModel!!.total_likes + 1
        if (postModel!!.total_likes != 0) {
            requireView().tvLikeCount.visibility = View.VISIBLE
            setTextualData(requireView().tvLikeCount, postModel!!.total_likes.getViewsFormat())
        } else {
            requireView().tvLikeCount.visibility = View.INVISIBLE
        }
    }

    /**
     * Lowers the post's comment count, never below zero, and reports the new count to the
     * listener. The on-screen label is left unchanged.
     */
    private fun decreaseCommentCount() {
        if (postModel!!.total_comments > 0) {
            postModel!!.total_comments = postModel!!.total_comments - 1
        }
        if(onCommentListener!=null && postPosition!=-1){
            onCommentListener!!.onCommentCountUpdate(postPosition,postModel!!.total_comments)
        }
    }

    /**
     * Runs after a top-level comment is accepted. It shows the label and icon while the count is
     * non-zero, then pushes the new count to the listener when both a listener and a position were
     * set.
     */
    private fun increaseCommentCount() {
        postModel!!.total_comments = postModel!!.total_comments + 1
        if (postModel!!.total_comments != 0) {
            requireView().tvCommentCount.visibility = View.VISIBLE
            requireView().ibPostComment.visibility = View.VISIBLE
            setTextualData(requireView().tvCommentCount, postModel!!.total_comments.toString())
        } else {
            requireView().tvCommentCount.visibility = View.INVISIBLE
            requireView().ibPostComment.visibility = View.GONE
        }
        if(onCommentListener!=null && postPosition!=-1){
            onCommentListener!!.onCommentCountUpdate(postPosition,postModel!!.total_comments)
        }
    }

    /**
     * Shows settings.message from a failed details response. The error body is read once into a
     * string. A missing body, bad JSON or a missing settings object throws, and the exception
     * message is shown instead.
     */
    fun handleErrorBody(response: Response<CommentPostModel>, activity: Activity, view: View) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(
                activity, view, true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }
    /**
     * Fills the header from the loaded post on the main thread. Owner fields come from user for
     * posts and from client for advertisements, and the report menu is hidden when that owner is
     * the current user. It ends by stopping the shimmer, syncing the like button and applying the
     * comment-enable setting.
     */
    fun setPostData(postModel: PostModel) {
        when (homePostAdvertiseType) {
            WSConstants.WS_PARAM_HOME_POST -> {
                if (userId == postModel.user_id) {
                    requireView().ibMenuDots.visibility = View.GONE
                } else {
                    requireView().ibMenuDots.visibility = View.VISIBLE
                }
                setTextualData(requireView().tvNameCelebsPost, postModel.user.name)
                if(!TextUtils.isEmpty(postModel.user.name)) {
                    requireView().tvNameCelebsPost.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                    requireView().tvNameCelebsPost.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.dimen_5dp)
                }
                ImageLoader.loadImage(
                    context,
                    requireView().ivUserProfilePic,
                    postModel.user.thumb_avatar_url,
                    R.drawable.ic_placeholder_profile
                )
                setPostImageAccordingToScaleType(postModel, WSConstants.WS_PARAM_HOME_POST)
            }
            WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                if (userId == postModel.client_id) {
                    requireView().ibMenuDots.visibility = View.GONE
                } else {
                    requireView().ibMenuDots.visibility = View.VISIBLE
                }
                setTextualData(requireView().tvNameCelebsPost, postModel.client.name)
                if(!TextUtils.isEmpty(postModel.client.name)) {
                    requireView().tvNameCelebsPost.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                    requireView().tvNameCelebsPost.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.dimen_5dp)
                }
                ImageLoader.loadImage(
                    context,
                    requireView().ivUserProfilePic,
                    postModel.client.thumb_avatar_url,
                    R.drawable.ic_placeholder_profile
                )
                setPostImageAccordingToScaleType(postModel, WSConstants.WS_PARAM_HOME_ADVERTISE)
            }
        }

        setTextualData(requireView().tvCommentCount, postModel.total_comments.toString())

        if (postModel.total_likes != 0) {
            requireView().tvLikeCount.visibility = View.VISIBLE
            setTextualData(requireView().tvLikeCount, postModel.total_likes.getViewsFormat())
        } else {
            requireView().tvLikeCount.visibility = View.INVISIBLE
        }
        if (TextUtils.isEmpty(postModel.description)) {
            requireView().tvPostDetail.visibility = View.GONE
        } else {
            requireView().tvPostDetail.visibility = View.VISIBLE
            setTextualData(requireView().tvPostDetail, postModel.description.toString())
            // Descriptions of 100 characters or more are collapsed to two lines with a tappable
            // more link.
            if (requireView().tvPostDetail.length() >= 100) {
                makeTextViewResizable(requireView().tvPostDetail, 2, "more", true);
            }

        }
        requireView().shimmer_layout_comments.stopShimmerAnimation()
        requireView().shimmer_layout_comments.visibility = View.GONE
        manageLikeUnlikeStatus(requireView().tbLike,postModel.is_like)
        manageCommentVisibilityMember()


    }

    /**
     * Sizes ivPost to the post's aspect ratio at full screen width before the image loads.
     * Example: a 1200 by 800 post on a 1080-pixel screen gives 1200 / 800 = 1.5, and 1080 / 1.5 =
     * 720 pixels high. When width is not positive, the view is made square.
     */
    private fun setPostImageAccordingToScaleType(postModel: PostModel, postAdvertiseType: String) {
        var height: Float =0f;
        val width: Float =widthPixels.toFloat()
        // If width is positive but height is 0, the float ratio is infinite and the computed
        // height becomes 0.
        if (postModel.width > 0) {
            height = postModel.width.toFloat() / postModel.height.toFloat()
            height = width / height
        } else {
            height = width
        }
        requireView().ivPost.layoutParams.height = height.toInt()

        when (postModel.post_type) {
            "Image" -> {
                when (postAdvertiseType) {
                    WSConstants.WS_PARAM_HOME_POST -> {
                    }
                    else -> {
                    }
                }
                ImageLoader.loadImage(
                    context,
                    requireView().ivPost,
                    postModel.img_url,
                    R.drawable.ic_placeholder_profile,
                    postModel.width
                )
                requireView().ibPlay.visibility = View.GONE
            }
            "Video" -> {
                // Video posts show the preview image and the play button. Once the preview is
                // ready, the image is stretched with FIT_XY to fill the sized view, and returning
                // false lets Glide set the drawable itself.
                Glide.with(this).load(postModel.video_prev_img_url)
                    .addListener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            requireView().ivPost.scaleType = ImageView.ScaleType.FIT_XY
                            return false
                        }
                    })
                    .into(requireView().ivPost)
                requireView().ibPlay.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Null and empty data both become an empty string.
     */
    private fun setTextualData(textView: TextView, data: String?) {
        val textData: CharSequence? = data
        textView.text = if (TextUtils.isEmpty(textData)) "" else textData
    }

    /**
     * Sends a top-level comment while showing a progress dialog. On success it clears the editor,
     * raises the count, saves a flag in Preference and inserts the returned comment at the head of
     * commentModels. Once the isAdded check passes, the dialog is dismissed on every path.
     */
    private fun callPostComment(
        postCommentReqModel: PostCommentReqModel? ) {
        if (!NetworkUtils.isOnline(activity, true, true, true))
            return
        displayProgressDialog()
        WSUtils.getPostClient()!!.postComment(WSUtils.headers, postCommentReqModel!!)
            .enqueue(object : Callback<PostCommentResponse> {
                override fun onFailure(call: Call<PostCommentResponse>, t: Throwable) {
                    if (!isAdded)
                        return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_message_error)
                    )
                }

                override fun onResponse(
                    call: Call<PostCommentResponse>,
                    response: Response<PostCommentResponse>
                ) {
                    if (!isAdded)
                        return
                    if (response.isSuccessful) {
                        val status: Int = response.body()!!.settings!!.status
                        val message: String = response.body()!!.settings!!.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            requireView().etPostComment.setText("")
                            val commentsModel: CommentsModel = response.body()!!.data!!
                            increaseCommentCount()
                            Preference.getInstance().save(Preference.KEY_IS_LIKE_OR_COMMENT,true)
                            commentModels!!.add(0, commentsModel)
                            requireView().rvComments.scrollToPosition(commentModels!!.size - 1)
                            commentAdapter!!.notifyDataSetChanged()
                        } else {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                message
                            )
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        // A LOGOUT_RESPONSE_CODE response shows the server message and logs the
                        // user out; any other failure parses the error body.
                        AlertManager.showSnackBar(
                            activity, view, true,
                            response.message()
                        )
                        logout()
                    } else {
                        handlePostCommentErrorBody(response, requireActivity(), requireView())
                    }
                    dismissProgressDialog()
                }
            })
    }

    /**
     * Parses the error body the same way as handleErrorBody, for comment responses.
     */
    fun handlePostCommentErrorBody(response: Response<PostCommentResponse>, activity: Activity, view: View) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(
                activity, view, true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }
    /**
     * pos is the index in commentModels of the parent comment, captured when reply was tapped. On
     * success that comment's reply_count goes up and the returned reply is appended to its
     * replies, which must not be null.
     */
    private fun callPostReplyComment(
        postCommentReqModel: PostCommentReqModel? ,pos:Int) {
        if (!NetworkUtils.isOnline(activity, true, true, true))
            return
        displayProgressDialog()
        WSUtils.getPostClient()!!.postCommentReply(WSUtils.headers, postCommentReqModel!!)
            .enqueue(object : Callback<PostReplyResponse> {
                override fun onFailure(call: Call<PostReplyResponse>, t: Throwable) {
                    if (!isAdded)
                        return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_message_error)
                    )
                }

                override fun onResponse(
                    call: Call<PostReplyResponse>,
                    response: Response<PostReplyResponse>
                ) {
                    if (!isAdded)
                        return
                    if (response.isSuccessful) {
                        val status: Int = response.body()!!.settings!!.status
                        val message: String = response.body()!!.settings!!.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            requireView().etPostComment.setText("")
                            val commentsModel: ReplyModel = response.body()!!.data!!
                            commentModels!![pos].reply_count++

                            commentModels!![pos].replies!!.add(commentsModel)
                            commentAdapter!!.notifyDataSetChanged()

                        } else {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                message
                            )
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity, view, true,
                            response.message()
                        )
                        logout()
                    } else {
                        handlePostReplyErrorBody(response, requireActivity(), requireView())
                    }
                    dismissProgressDialog()
                }
            })
    }

    /**
     * Parses the error body the same way as handleErrorBody, for reply responses.
     */
    fun handlePostReplyErrorBody(response: Response<PostReplyResponse>, activity: Activity, view: View) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(
                activity, view, true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }
    /**
     * Runs on the main thread after each page fetch. The loading row is removed before new items
     * are appended, so it never stays in the middle of the list. A failed or empty page leaves
     * nextPage as it was, so the next scroll asks for the same page again.
     */
    private fun setData(tempModels: List<CommentsModel>?, nextPage: Int, status: Int) {
        if (!isAdded) return
        isLoading = false
        removeLoadMore()
        if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.size > 0) {
            commentModels!!.addAll(tempModels)
            this.nextPage = nextPage
        }
        requireView().rvComments.scrollToPosition(commentModels!!.size - 1);
        commentAdapter!!.notifyDataSetChanged()
        // The post body hidden by loadData is shown here, after a page request returns, whether or
        // not it succeeded.
        requireView().svMain.visibility = View.VISIBLE
    }

    /**
     * The editor calls this. Suggestions are shown only when rvTags already has child views;
     * otherwise the flipper stays on the post image.
     */
    override fun displaySuggestions(display: Boolean) {
        if (display && requireView().rvTags.childCount > 0) {
            requireView().vfMain.displayedChild = VIEW_TAGS
        } else requireView().vfMain.displayedChild = VIEW_IMAGE
    }

    override fun isDisplayingSuggestions(): Boolean {
        return requireView().vfMain.displayedChild == VIEW_TAGS
    }

    /**
     * Each new token clears the previous query and suggestions. Only tokens that start with @
     * begin a search, and the results arrive later through AsyncGetTags, so nothing is returned
     * here.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        cancelRunningQuery()
        val query = getQueryString(queryToken)

        if (!TextUtils.isEmpty(query)) {
            mentionString = query
            callAsyncGetMentions()
        } else {
            requireView().vfMain.displayedChild = VIEW_IMAGE
        }
        return emptyList()
    }

    /**
     * Starts a tag lookup only when none is pending or the last one has FINISHED. A query typed
     * while a lookup is still running does not start another.
     */
    private fun callAsyncGetMentions() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            if (null == asyncGetTags || asyncGetTags!!.getStatus() == AsyncTask.Status.FINISHED) {
                asyncGetTags = AsyncGetTags()
                asyncGetTags!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Lowercased search text without @, set on the main thread and read by AsyncGetTags on its
     * worker thread.
     */
    private var mentionString = ""
    private fun getQueryString(queryToken: QueryToken): String {
        val token_string = queryToken.tokenString
        return if (!TextUtils.isEmpty(token_string) && token_string.startsWith("@")) token_string.toLowerCase().replace("@", "")
        else ""
    }

    /**
     * Clears the query text and the shown suggestions, so old results are not left on screen while
     * a new query starts.
     */
    private fun cancelRunningQuery() {
        mentionString = ""
        userModels!!.clear()
        tagsAdapter!!.notifyDataSetChanged()
        if (null != apiCall && !apiCall!!.isCanceled) {
            apiCall!!.cancel()
            asyncGetTags!!.cancel(true)
            asyncGetTags = null
        }
    }

    /**
     * Any error while cancelling is printed and swallowed, so teardown continues.
     */
    private fun cancelCall() {
        try {
            if (null != apiCall) {
                apiCall!!.cancel()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only a RUNNING or PENDING tags task is cancelled. After cancel(true), AsyncTask calls
     * onCancelled instead of onPostExecute, so the suggestion list is not updated.
     */
    private fun cancelAsyncTask() {
        if (null != asyncGetTags && (asyncGetTags!!.getStatus() == AsyncTask.Status.RUNNING || asyncGetTags!!.getStatus() == AsyncTask.Status.PENDING)) {
            asyncGetTags!!.cancel(true)
        }
    }

    /**
     * Turns each mention span in the editor into a TagModel holding the mentioned id, name and
     * type and its start and end offsets in the text. Each span must hold a MentionableCustom, or
     * the cast throws. The list is stored in tagModels and returned, and it is empty when there
     * are no mentions.
     */
    private fun getTags(): ArrayList<TagModel>? {
        val mentions: MentionsEditable = requireView().etPostComment.mentionsText
        val mentionSpans: MutableList<MentionSpan> = mentions.mentionSpans
        tagModels = ArrayList()
        if (mentionSpans.size > 0) {
            for (mentionSpan in mentionSpans) {
                val mentionId: String = (mentionSpan.mention as MentionableCustom).getMentionId()
                val spanStart: Int = requireView().etPostComment.mentionsText.getSpanStart(mentionSpan)
                val spanEnd: Int = requireView().etPostComment.mentionsText.getSpanEnd(mentionSpan)
                val mentionName: String = (mentionSpan.mention as MentionableCustom).getMentionUserName()!!
                val mentionType: String = (mentionSpan.mention as MentionableCustom).getMentionType()!!
                val tagModel = TagModel()
                tagModel.taggedUserId = mentionId
                tagModel.startPos = spanStart
                tagModel.endPosition = spanEnd
                tagModel.taggedUserName = mentionName
                tagModel.type = mentionType
                tagModels!!.add(tagModel)
            }
        }
        return tagModels
    }

    /**
     * Stops pending network work when the view goes away. The callbacks also check isAdded on
     * their own before they touch views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelCall()
        cancelAsyncTask()
        WSUtils.cancelAsyncTask(asyncGetComments)
    }

    /**
     * Inserts the chosen user as a mention only if the text stays within the length limit, then
     * clears the suggestions and returns the flipper to the post image.
     */
    override fun onTagSelect(position: Int, model: TagUserData) {
        if (isSpaceAvailableFor(model.name)) {
            requireView().etPostComment.insertMention(model)
            userModels!!.clear()
            tagsAdapter!!.notifyDataSetChanged()
            displaySuggestions(false)
            requireView().etPostComment.requestFocus()
            requireView().vfMain.displayedChild = VIEW_IMAGE

        } else {
            Toast.makeText(activity, getString(R.string.aler_char_limit), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Example: with 290 characters typed and a 12-character name, 290 + 12 - 1 = 301 exceeds 300
     * and the tag is refused. An 11-character name gives exactly 300 and is allowed. A null name
     * throws at the !!.
     */
    private fun isSpaceAvailableFor(newTag: String?): Boolean {
        return requireView().etPostComment.getText()!!.length + newTag!!.length - 1 <= 300
    }

    /**
     * Sets up the editor so that @ starts a mention token of up to two words. Queries go to
     * onQueryReceived and suggestion visibility to this fragment, and rvTags gets a reverse layout
     * over userModels.
     */
    private fun initializeTagsAdapter() {
        userModels = java.util.ArrayList()

        val wordTokenizerConfig = WordTokenizerConfig.Builder()
            .setExplicitChars("@")
            .setMaxNumKeywords(2)
            .build()
        val tokenizer = WordTokenizer(wordTokenizerConfig)
        requireView().etPostComment.tokenizer = tokenizer
        requireView().etPostComment.setQueryTokenReceiver(this)
        requireView().etPostComment.setSuggestionsVisibilityManager(this)
        requireView().etPostComment.setAvoidPrefixOnTap(true)

        val paddingDecoration: Int = resources.getDimensionPixelSize(R.dimen.dimen_10dp)
        requireView().rvTags.addItemDecoration(GridSpacingItemDecoration(1, paddingDecoration, true))
        tagsAdapter = TagsAdapter(requireActivity(), userModels!!, this)
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
        linearLayoutManager.reverseLayout = true
        requireView().rvTags.layoutManager = linearLayoutManager
        requireView().rvTags.adapter = tagsAdapter
    }

    /**
     * Looks up users matching mentionString, page 1, on a worker thread and keeps them in
     * tagUsers; onPostExecute copies them into userModels on the main thread. Server errors are
     * shown through runOnUiThread. An exception is printed, and status stays 0 if it hit before
     * status was set.
     */
    private inner class AsyncGetTags : AsyncTask<String?, Void?, Void?>() {
        var status = 0
        private var tagUsers: List<TagUserData>? = null
        var message: String = ""
        override fun doInBackground(vararg params: String?): Void? {
            try {
                val response: Response<TagListResponse> = WSUtils.getPostClient()!!
                    .findTags(WSUtils.headers, 1, mentionString).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings!!.status
                    message = response.body()!!.settings!!.message
                    val responseData: TagData = response.body()!!.data!!
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tagUsers = responseData.data
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                message
                            )
                        }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // isAdded is checked again inside the posted block, because the fragment may
                    // have been detached by the time the block runs.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                response.message()
                            )
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handleTagsErrorBody(response, requireActivity(), requireView()) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (!isAdded)
                return

            // Only a successful, non-empty result shows the suggestion list; any other result
            // returns to the post image.
            if (status == WSConstants.WS_STATUS_SUCCESS && tagUsers != null && tagUsers!!.size > 0) {
                userModels!!.clear()
                userModels!!.addAll(tagUsers!!)
                tagsAdapter!!.notifyDataSetChanged()
                requireView().vfMain.setDisplayedChild(VIEW_TAGS)
            } else {
                requireView().vfMain.displayedChild = VIEW_IMAGE
            }
        }
    }

    /**
     * Parses the error body the same way as the other handlers, for tag lookups.
     */
    fun handleTagsErrorBody(response: Response<TagListResponse>, activity: Activity, view: View) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(
                activity, view, true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Sends the post-level like request built by tbLike's listener. On success it flips
     * postModel.is_like to match the count already shown, saves the like-or-comment flag and
     * reports the count and state to the listener when postPosition is set.
     */
    private fun callLikeUnLikeCommentPost(likeUnlikeReqModel: LikeUnlikeReqModel) {
        WSUtils.getPostClient()!!.likeUnlikePost(WSUtils.headers, likeUnlikeReqModel)
            .enqueue(object : Callback<LikeUnlikeResponse> {
                override fun onFailure(call: Call<LikeUnlikeResponse>, t: Throwable) {
                    if (!isAdded)
                        return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_some_error)
                    )
                }

                override fun onResponse(
                    call: Call<LikeUnlikeResponse>,
                    response: Response<LikeUnlikeResponse>
                ) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val status: Int = response.body()!!.settings!!.status
                        val message: String = response.body()!!.settings!!.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            // The count was already changed before the request, so only the flag
                            // is flipped here.
                            postModel!!.is_like = !postModel!!.is_like
                            Preference.getInstance().save(Preference.KEY_IS_LIKE_OR_COMMENT,true)
                            if(onCommentListener!=null && postPosition!=-1){
                                onCommentListener!!.onLikeStatusUpdate(postPosition,postModel!!.total_likes,postModel!!.is_like)
                            }
                        } else {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                message
                            )
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity, view, true,
                            response.message()
                        )
                        logout()
                    } else {
                        handleLikeUnlikeErrorBody(response, requireActivity(), requireView())
                    }
                }
            })
    }

    fun handleLikeUnlikeErrorBody(response: Response<LikeUnlikeResponse>, activity: Activity, view: View) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(
                activity, view, true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Sends a like on a comment or a reply. isUpdate defaults to true; when it is false, the
     * response is ignored apart from the isAdded check. On success, isReplyLikeClicked picks the
     * target: replies[position] of commentModels[pos] when set, clearing the flag, and
     * commentModels[position] otherwise.
     */
    private fun callLikeUnLikeComment(likeUnlikeCommentReqModel: LikeUnlikeCommentReqModel, position: Int, isUpdate: Boolean = true) {

        WSUtils.getPostClient()!!.likeUnlikePostComment(WSUtils.headers, likeUnlikeCommentReqModel).enqueue(object : Callback<LikeUnlikeResponse> {
            override fun onFailure(call: Call<LikeUnlikeResponse>, t: Throwable) {
                if (!isAdded)
                    return
                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }

            override fun onResponse(call: Call<LikeUnlikeResponse>, response: Response<LikeUnlikeResponse>) {
                if (!isAdded) return
                if (isUpdate) {
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val status: Int = response.body()!!.settings!!.status
                        val message: String = response.body()!!.settings!!.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            if (isReplyLikeClicked) {
                                isReplyLikeClicked = false
                                commentModels!![pos].replies!![position].is_like = !commentModels!![pos].replies!![position].is_like
                                commentAdapter!!.notifyDataSetChanged()
                            }
                            else{
                                commentModels!![position].is_like = !commentModels!![position].is_like
                                commentAdapter!!.notifyDataSetChanged()
                            }
                        } else {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                message
                            )
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity, view, true,
                            response.message()
                        )
                        logout()
                    } else {
                        handleLikeUnlikeErrorBody(response, requireActivity(), requireView())
                    }

                }
            }
        })
    }

    /**
     * Lowers the comment's like count, never below zero, and writes it to tvCommentLikeCount,
     * found through the fragment's view.
     */
    private fun decreaseCommentLikeCount(position: Int) {

        if (commentModels!![position].total_comment_likes > 0) {
            commentModels!![position].total_comment_likes = commentModels!![position].total_comment_likes - 1
            setTextualData(requireView().tvCommentLikeCount, commentModels!![position].total_comment_likes.toString())
        }
    }
    /**
     * Raises the comment's like count by one and writes it to the same label.
     */
    private fun increaseCommentLikeCount(position: Int) {
        commentModels!![position].total_comment_likes = commentModels!![position].total_comment_likes + 1
        setTextualData(requireView().tvCommentLikeCount, commentModels!![position].total_comment_likes.toString())
    }

    /**
     * Reply counterpart of the comment counters. position indexes the replies of
     * commentModels[pos], so pos must already name the parent comment, as onReplyItemClick
     * ensures.
     */
    private fun decreaseReplyLikeCount(position: Int) {

        if (commentModels!![pos].replies!![position].total_comment_likes > 0) {
            commentModels!![pos].replies!![position].total_comment_likes = commentModels!![pos].replies!![position].total_comment_likes - 1
            setTextualData(requireView().tvReplyLikeCount, commentModels!![pos].replies!![position].total_comment_likes.toString())
        }
    }
    private fun increaseReplyLikeCount(position: Int) {
        commentModels!![pos].replies!![position].total_comment_likes = commentModels!![pos].replies!![position].total_comment_likes + 1
        setTextualData(requireView().tvReplyLikeCount, commentModels!![pos].replies!![position].total_comment_likes.toString())
    }
    /**
     * Position of this post in the caller's list. -1 means unset, and the listener is then never
     * notified.
     */
    private var postPosition:Int = -1
    /**
     * Should be called before any like or comment happens, because updates are sent only when both
     * a listener and a real position are present.
     */
    fun setOnCommentListener(onCommentListener: OnCommentListener?,position:Int){
        postPosition = position
        this.onCommentListener = onCommentListener
    }

    /**
     * Lets the screen that opened this one update its own copy of the post when the comment count
     * or the like state changes here.
     */
    interface OnCommentListener{
        fun onCommentCountUpdate(position: Int, newCommentCount: Int)
        fun onLikeStatusUpdate(position: Int, newLikeCount: Int, isLike: Boolean)
    }

    /**
     * Shows a bottom sheet with report and cancel. Report closes the sheet first and then asks for
     * confirmation through performReportMember.
     */
    private fun openReportMemberBottomsheetDialog() {
        val sheetView: View = requireActivity().layoutInflater.inflate(R.layout.dialog_report_member_action, null)
        reportMemberDialog = BottomSheetDialog(requireActivity())
        reportMemberDialog!!.setContentView(sheetView)
        reportMemberDialog!!.show()
        sheetView.tvReportMember.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelDialog()
                performReportMember()
            }
        })
        sheetView.tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelDialog()
            }
        })
    }

    /**
     * Does nothing when no sheet exists or the sheet is already closed.
     */
    private fun cancelDialog() {
        if (null != reportMemberDialog && reportMemberDialog!!.isShowing) {
            reportMemberDialog!!.cancel()
        }
    }

    /**
     * After the user confirms, and only when online, the reported member is the post's user_id for
     * posts or client_id for advertisements, and the reason is a fixed text.
     */
    fun performReportMember() {
        AlertManager.displayActionAlert(activity,
            getString(R.string.alert_are_you_sure_want_to_report_member),
            getString(R.string.report),
            getString(R.string.cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    if (NetworkUtils.isOnline(activity, true, true, true)) {
                        reportUserReqModel = ReportUserReqModel()
                        when (homePostAdvertiseType) {
                            WSConstants.WS_PARAM_HOME_POST -> {
                                reportUserReqModel!!.member_id = postModel!!.user_id
                            }
                            WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                                reportUserReqModel!!.member_id = postModel!!.client_id
                            }
                        }
                        reportUserReqModel!!.reason = "Report Member"
                        callReportMember(reportUserReqModel!!)
                    }
                }
            }
        )
    }

    /**
     * Uses WSUtils.client rather than the post client. A success status shows the server message
     * as a non-error snackbar; any other status shows it as an error.
     */
    private fun callReportMember(reportUserReqModel: ReportUserReqModel) {
        WSUtils.client!!.reportUser(WSUtils.headers, reportUserReqModel).enqueue(object : Callback<SuccessModel> {
            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded)
                    return
                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }

            override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {
                if (!isAdded)
                    return
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val status: Int = response.body()!!.settings!!.status
                    val message: String = response.body()!!.settings!!.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.showSnackBar(activity, view, false, message)
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleReportErrorBody(response, requireActivity(), requireView())
                }
            }

        })
    }

    /**
     * Parses the error body the same way as the other handlers, without logging.
     */
    fun handleReportErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(activity, view, true,
                jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Unlike onItemClick, this has no debounce. findContainingItemView returns null when the view
     * is not inside a row of rvComments, and the !! then throws.
     */
    override fun onReplyItemClick(position: Int, view: View) {
        // position indexes the replies of commentModels[pos], the comment whose row holds the
        // tapped reply.
        pos = requireView().rvComments.getChildAdapterPosition(requireView().rvComments.findContainingItemView(view)!!)
        parent_id = commentModels!![pos].id
        when(view.id){
            // Follows the same immediate-count pattern as comment likes, but sets
            // isReplyLikeClicked first so the response updates the reply. The request sends the
            // reply's replyId as post_comment_id.
            R.id.tbReplyLike ->{
                isReplyLikeClicked = true
                var commentId = commentModels!![pos].replies!![position]!!.replyId
                  likeUnlikeCommentReqModel = LikeUnlikeCommentReqModel()
                likeUnlikeCommentReqModel!!.post_id = postModel!!.id
                likeUnlikeCommentReqModel!!.post_comment_id = commentId
                if (commentModels!![pos].replies!![position].is_like) {
                    decreaseReplyLikeCount(position)
                    likeUnlikeCommentReqModel!!.like = 0
                }
                else {
                    increaseReplyLikeCount(position)
                    likeUnlikeCommentReqModel!!.like = 1
                }
                when (homePostAdvertiseType) {
                    WSConstants.WS_PARAM_HOME_POST -> {
                        likeUnlikeCommentReqModel!!.type = WSConstants.WS_PARAM_HOME_POST
                    }
                    WSConstants.WS_PARAM_HOME_ADVERTISE -> {
                        likeUnlikeCommentReqModel!!.type = WSConstants.WS_PARAM_HOME_ADVERTISE
                    }
                }

                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    callLikeUnLikeComment(likeUnlikeCommentReqModel!!,position)
                }
            }
            R.id.tvReply ->{
                // Replying to a reply takes the parent_id and pos of the enclosing comment, so the
                // new reply is still attached to that top-level comment.
                isReplyOnReplyClicked = true
                val tagModel = UserModel()
                tagModel.id = commentModels!![pos].replies!![position].user.id
                tagModel.avatar_url = commentModels!![pos].replies!![position].user.avatar_url
                tagModel.thumb_avatar_url = commentModels!![pos].replies!![position].user.user_thumb_avatar
                tagModel.name = commentModels!![pos].replies!![position].user.user_name
                tagModel.user_type = commentModels!![pos].replies!![position].user.user_type
                requireView().etPostComment.setText("A")
                requireView().etPostComment.insertMention(tagModel)
                displaySuggestions(false)
                requireView().etPostComment.requestFocus()
                Util.showSoftKeyBoard(activity, requireView().etPostComment)
            }


        }
    }

    /**
     * Collapses or expands tv once its layout exists. The full text is saved in tv.tag only the
     * first time, so later toggles restore the original. maxLine 0 cuts after the first line, and
     * a positive maxLine cuts after that line when the text has at least that many lines. Any
     * other value, -1 when expanding, keeps every line. expandText is then appended and made
     * clickable.
     */
    private fun makeTextViewResizable(tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean) {
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        val vto: ViewTreeObserver = tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                var text: String
                var lineEndIndex: Int
                val obs = tv.viewTreeObserver
                if(tv.layout!=null){
                    // The listener removes itself once a layout is available, so the cut is
                    // applied once per call, and a later toggle installs a new listener.
                    obs.removeGlobalOnLayoutListener(this)
                    if (maxLine == 0) {
                        lineEndIndex = tv.layout.getLineEnd(0)
                        text = tv.text.subSequence(
                            0,
                            lineEndIndex - expandText.length + 1
                        )
                            .toString() + " " + expandText
                        tv.text = text
                        tv.movementMethod = LinkMovementMethod.getInstance()
                        var strSpanned: Spanned
                        // The joined text goes through Html.fromHtml, with the legacy mode flag on
                        // API 24 and above, so markup in the description is rendered.
                        strSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(tv.text.toString())
                        }

                        tv.setText(
                            addClickablePartTextViewResizable(strSpanned, tv,
                                maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE
                        )
                    } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                        // Example: with maxLine 2 and line two ending at index 80, the text is cut
                        // to 80 - 4 + 1 = 77 characters and " more" is appended, so the link takes
                        // the place of the last cut characters.
                        lineEndIndex = tv.layout.getLineEnd(maxLine - 1)
                        text = tv.text.subSequence(
                            0,
                            lineEndIndex - expandText.length + 1
                        )
                            .toString() + " " + expandText
                        tv.text = text
                        tv.movementMethod = LinkMovementMethod.getInstance()
                        var strSpanned: Spanned
                        strSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(tv.text.toString())
                        }
                        tv.setText(
                            addClickablePartTextViewResizable(strSpanned, tv,
                                maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE
                        )
                    } else {
                        // Expanded state: everything up to the end of the last line is kept and "
                        // less" is appended.
                        lineEndIndex = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                        text = tv.text.subSequence(0, lineEndIndex)
                            .toString() + " " + expandText
                        tv.text = text
                        tv.movementMethod = LinkMovementMethod.getInstance()
                        var strSpanned: Spanned
                        strSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(tv.text.toString())
                        }
                        tv.setText(
                            addClickablePartTextViewResizable(strSpanned, tv,
                                lineEndIndex, expandText, viewMore), TextView.BufferType.SPANNABLE
                        )
                    }
                }

            }
        })
    }

    /**
     * Makes the first occurrence of spanableText clickable. A tap restores the full text from
     * tv.tag and calls makeTextViewResizable again: from more it expands with -1 and less, and
     * from less it collapses to two lines with more. maxLine is not read here.
     */
    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String, viewMore: Boolean
    ): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        if (str.contains(spanableText)) {
            ssb.setSpan(object : MySpannable(false) {
                override fun onClick(widget: View) {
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
            }, str.indexOf(spanableText, 0, false), str.indexOf(spanableText, 0, false) + spanableText.length, 0)
        }
        return ssb
    }

    /**
     * Sets the like button to match isLike as loaded from the server.
     */
    private fun manageLikeUnlikeStatus(tbLike: LikeButton, isLike: Boolean) {

        if(isLike){
            tbLike.setLiked(true)
        }
        else{
            tbLike.setLiked(false)
        }
    }

    /**
     * comment_enable 0 hides the input, the list and the comment labels. 1 shows them and sets the
     * labels from total_comments. Any other value, null included, leaves the input bar and
     * separator hidden, as loadData left them.
     */
    private fun manageCommentVisibilityMember(){
         val isCommentEnable = postModel?.comment_enable
        if(isCommentEnable==0){
            requireView().llComment.visibility = View.GONE
            requireView().rvComments.visibility = View.GONE
            requireView().view_sepretor_comment.visibility = View.GONE
            requireView().ibPostComment.visibility = View.GONE
            requireView().tvCommentCount.visibility = View.INVISIBLE
        }
        else if(isCommentEnable==1){
            requireView().llComment.visibility = View.VISIBLE
            requireView().rvComments.visibility = View.VISIBLE
            requireView().view_sepretor_comment.visibility = View.VISIBLE
            manageCommmentLableVisibility()
        }
    }

    /**
     * Shows the comment icon and count only when the post has at least one comment.
     */
    private fun manageCommmentLableVisibility(){
        if (postModel!!.total_comments != 0) {
            requireView().ibPostComment.visibility = View.VISIBLE
            requireView().tvCommentCount.visibility = View.VISIBLE
        } else {
            requireView().ibPostComment.visibility = View.GONE
            requireView().tvCommentCount.visibility = View.INVISIBLE
        }
    }

    /**
     * Passes img_url under KEY_VIDEO_URL, and the player screen reads it from there.
     */
    private fun launchVideoScreen() {
        val intent = Intent(activity, PlayVideoActivity::class.java)
        intent.putExtra(Constants.KEY_VIDEO_URL, postModel!!.img_url)
        startActivity(intent)
    }

    private fun launchFullScreenImage() {
        val intent = Intent(activity, FullScreenImageActivity::class.java)
        intent.putExtra(Constants.BUNDLE_KEY_IMAGE, postModel!!.img_url)
        startActivity(intent)
    }
    /**
     * Opens InappVerifyFragment as a dialog, with this screen marked as the source and the given
     * message. Its callback clears the editor and returns false. activity must be a BaseActivity,
     * or the cast throws.
     */
    private fun performFollowMember(activity: Activity?, fragment: Fragment, message: String) {
        val inappVerifyFragment = InappVerifyFragment()

        var bundle = Bundle()
        bundle.putByte(Constants.FROM, Constants.FROM_COMMENTS_FRAGMENT)
        bundle.putString(Constants.MESSAGE, message)
        inappVerifyFragment.arguments = bundle

        inappVerifyFragment.setonUpgradeToPremiumListener(object : InappVerifyFragment.OnUpgradeToPremium {
            override fun onUpgradeToPremium(): Boolean {
                requireView().etPostComment.setText("")
                return false
            }
        })
        ActivityUtils.addDialogFragment((activity as BaseActivity).supportFragmentManager, inappVerifyFragment, true)
    }

    override fun onItemLongClick(view: View) {
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_comments
    }

    /**
     * Fetches the post on a worker thread and stores it straight into postModel on success.
     * onPostExecute then fills the header and starts the comments fetch, or shows the empty view.
     * postId and homePostAdvertiseType must not be null, or the !! throws inside the try and the
     * empty view is shown.
     */
    private inner class AsyncGetDetails : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Assigned only after a successful response, and read only within doInBackground after
         * that assignment.
         */
        lateinit var message: String
        var status = 0

        override fun doInBackground(vararg params: Void?): Void? {
            try{
                val response: Response<CommentPostModel> = WSUtils.getPostClient()!!
                    .getPostDetails(
                        WSUtils.headers, postId!!, homePostAdvertiseType!!
                    ).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings!!.status
                    message = response.body()!!.settings!!.message
                    val data: PostModel? = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        postModel = data
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                message
                            )
                        }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handleErrorBody(response, requireActivity(), requireView()) }
                }
            } catch (e:Exception){
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (!isAdded)
                return
            setProgressBarVisible(false)
            // The comments fetch starts only once the post is in place, because setPostData and
            // the later comment actions read postModel.
            if (status == WSConstants.WS_STATUS_SUCCESS && postModel != null) {
                setPostData(postModel!!)
                callAsyncGetComments()
            } else {
                requireView().shimmer_layout_comments.stopShimmerAnimation()
                requireView().shimmer_layout_comments.visibility = View.GONE
                setEmptyView(true)
            }
        }
    }

    /**
     * Fetches page nextPage on a worker thread. On a success status it records current_page and
     * last_page, and it advances nextPage only when more pages remain. onPostExecute always calls
     * setData, even after a failure, so the loading row is removed and isLoading is reset.
     */
    private inner class AsyncGetComments : AsyncTask<Void?, Void?, Void?>() {
        private var status = 0
        private var tempModels: List<CommentsModel>? = null
        private var message: String? = null

        override fun doInBackground(vararg params: Void?): Void? {
            try{
                val response: Response<CommentTestResponse> = WSUtils.getPostClient()!!
                    .getPostComments(
                        WSUtils.headers, postId!!,
                        nextPage, homePostAdvertiseType!!
                    ).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings!!.status
                    val commentsData: CommentData = response.body()!!.data!!
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = commentsData.comments
                        current_page = commentsData.current_page
                        last_page = commentsData.last_page
                        // Example: page 2 of 3 sets current_page to 2 and nextPage to 3, while
                        // page 3 of 3 leaves nextPage at 3.
                        if (current_page < last_page) {
                            nextPage++
                        }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // Views are touched on the main thread only.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(
                                activity, view, true,
                                response.message()
                            )
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handleCommentErrorBody(response, requireActivity(), requireView()) }
                }
            } catch (e:Exception){
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            setData(tempModels, nextPage, status)
        }
    }

    /**
     * Parses the error body the same way as the other handlers, for comment page requests.
     */
    fun handleCommentErrorBody(
        response: Response<CommentTestResponse>,
        activity: Activity,
        view: View
    ) {
        try {
            val responseString: String = response.errorBody()!!.string()
            val jsonObject = JSONObject(responseString)
            AlertManager.showSnackBar(
                activity, view, true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }
}
