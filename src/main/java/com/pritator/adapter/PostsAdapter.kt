/*
 * Binds a mixed feed of posts and advertisements to a RecyclerView. Each item gets an image row or
 * a video row based on its post_type, and the row is filled from either postData or advertiseData
 * depending on is_advertisement. getItemViewType stores the chosen type in the item's own
 * viewType, and onBindViewHolder and getItemId later read that stored field, so getItemViewType
 * must have run for a position before either of them. Taps on row views pass through one debounce
 * shared by every row and reach the OnItemClick callback with the current adapter position. Like
 * and unlike toggles first change is_like and total_likes on the shared item and redraw only the
 * count text, without rebinding the row.
 */
package com.pritator.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritator.AkaApp
import com.pritator.R
import com.pritator.bubblepicker.getViewsFormat
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.fragment.HomeFragment
import com.pritator.model.home_post.AdvertiseNewModel
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.home_post.PostModel
import com.pritator.util.Constants
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.like.LikeButton
import com.like.OnLikeListener

/**
 * postModels is the caller's own list object. The viewType, is_like and total_likes changes made
 * here land on items that the caller also sees.
 */
class PostsAdapter(
    private val context: Context,
    private val postModels: MutableList<HomePostAdvertisementModel>,
    private val onItemClick: OnItemClick,
    private val requestManager: RequestManager,
    private val fragment: HomeFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is a SystemClock.elapsedRealtime value in milliseconds, shared by every holder of this
     * adapter. A tap on one row therefore also blocks taps on any other row for the interval. It
     * starts at 0, so the first tap after launch always passes.
     */
    private var lastClickedTime: Long = 0
    private var lastPosition = -1
    /**
     * The screen width is read once when the adapter is built and never refreshed. Every media
     * height below is scaled so the media fills this width.
     */
    private val widthPixels = AkaApp.getInstance().resources.displayMetrics.widthPixels

    /**
     * The three-argument form serves taps on row views. The four-argument form comes only from the
     * like button: isLike is true after a like and false after an unlike. In both forms, position
     * is the adapter position at the moment of the event.
     */
    interface OnItemClick {
        fun onItemClick(position: Int, view: View, isAdvertisement: Boolean)
        fun onItemClick(position: Int, view: View, isAdvertisement: Boolean, isLike: Boolean)
    }

    /**
     * This method has a side effect: it writes the result into item.viewType. When post_type
     * matches neither the image nor the video constant, or the relevant data object is null,
     * viewType keeps whatever value it already had, and that value is returned. For example, an
     * advertisement whose advertiseData.post_type is WS_PARAM_VIDEO becomes VIEW_TYPE_VIDEO, and
     * postData is not looked at.
     */
    override fun getItemViewType(position: Int): Int {
        return if (postModels != null) {
            val item = postModels[position]
            if (item.is_advertisement) {
                when (item.advertiseData?.post_type) {
                    WSConstants.WS_PARAM_IMAGE -> {
                        item.viewType = Constants.VIEW_TYPE_IMAGE
                    }
                    WSConstants.WS_PARAM_VIDEO -> {
                        item.viewType = Constants.VIEW_TYPE_VIDEO
                    }
                }
            } else {
                when (item.postData?.post_type) {
                    WSConstants.WS_PARAM_IMAGE -> {
                        item.viewType = Constants.VIEW_TYPE_IMAGE
                    }
                    WSConstants.WS_PARAM_VIDEO -> {
                        item.viewType = Constants.VIEW_TYPE_VIDEO
                    }
                }
            }
            item.viewType
        } else {
            Constants.VIEW_TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        return postModels.size
    }

    /**
     * VIEW_TYPE_VIDEO gets a VideoViewHolder over row_post_video. VIEW_TYPE_IMAGE and
     * VIEW_TYPE_ITEM both get a MyViewHolder over row_posts_image.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == Constants.VIEW_TYPE_ITEM || viewType == Constants.VIEW_TYPE_VIDEO || viewType == Constants.VIEW_TYPE_IMAGE) {
            val videoPostView = LayoutInflater.from(context).inflate(R.layout.row_post_video, parent, false)
            val imagePostView = LayoutInflater.from(context).inflate(R.layout.row_posts_image, parent, false)
            return when (viewType) {
                Constants.VIEW_TYPE_VIDEO -> {
                    VideoViewHolder(videoPostView)
                }
                else -> {
                    MyViewHolder(imagePostView)
                }
            }
        } else {
            // Any other type, VIEW_TYPE_LOADING among them, gets a progress row that holds no
            // data.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_progress, parent, false)

            return LoadingViewHolder(view)
        }
    }


    /**
     * The switch reads the item's stored viewType, not the holder's class. Each cast holds only
     * because getItemViewType stored the same type that onCreateViewHolder used for this holder. A
     * stored VIEW_TYPE_ITEM, or any value other than the three listed, reaches the throwing
     * branch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = postModels[position]

        when (item.viewType) {
            Constants.VIEW_TYPE_IMAGE -> {
                setData(holder as MyViewHolder, position)
            }
            Constants.VIEW_TYPE_VIDEO -> {
                setVideoData(holder as VideoViewHolder, position)
            }
            // Loading rows have nothing to bind.
            Constants.VIEW_TYPE_LOADING -> {

            }
            else -> throw IllegalArgumentException("Unrecognized item role: " + item.viewType)
        }
        lastPosition = holder.adapterPosition

    }

    /**
     * The id is the server id of the advertisement or the post, whichever the item carries. The
     * `!!` throws when that data object is null. Loading items, and any viewType not listed, keep
     * the starting value of 0.
     */
    override fun getItemId(position: Int): Long {
        var id: Long = 0
        val item = postModels[position]

        when (item.viewType) {
            Constants.VIEW_TYPE_ITEM -> {
                id = if (item.is_advertisement) {
                    item.advertiseData!!.id.toLong()
                } else {
                    item.postData!!.id.toLong()
                }
            }
            Constants.VIEW_TYPE_VIDEO -> {
                id = if (item.is_advertisement) {
                    item.advertiseData!!.id.toLong()
                } else {
                    item.postData!!.id.toLong()
                }

            }
            Constants.VIEW_TYPE_IMAGE -> {
                id = if (item.is_advertisement) {
                    item.advertiseData!!.id.toLong()
                } else {
                    item.postData!!.id.toLong()
                }
            }
            Constants.VIEW_TYPE_LOADING -> {

            }

        }

        return id

    }

    /**
     * Fills a video row. The like button's tag is set to the bind-time position. The follow label
     * is hidden for advertisements and set visible or gone for posts, so a recycled holder never
     * keeps the previous item's state. holder.onBind is called in both branches to size the video
     * area and load its thumbnail.
     */
    private fun setVideoData(holder: VideoViewHolder, position: Int) {
        val model = postModels[position]
        holder.tbLike.tag = position
        if (model.is_advertisement) {
            holder.tvFollowStatus.visibility = View.GONE

            // The comment button and count are shown or hidden from comment_enable before any text
            // is set.
            managePostCommentEnableStatusVideo(holder, model.advertiseData!!.comment_enable, model.advertiseData!!.total_comments)

            setTextualData(holder.tvNameCelebs, model.advertiseData!!.client.name)
            setTextualData(holder.tvCreatedAt, model.advertiseData!!.created_date)
            // A non-empty client name adds a check-mark drawable to the right of the name, padded
            // by dimen_5dp.
            if (!TextUtils.isEmpty(model?.advertiseData!!.client!!.name)) {
                holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                holder.tvNameCelebs.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.dimen_5dp)
            }

            // INVISIBLE rather than GONE keeps the label's space, so the row layout does not shift
            // when the count is zero.
            if (model.advertiseData!!.total_likes != 0) {
                holder.tvLikeCount.visibility = View.VISIBLE
                setTextualData(holder.tvLikeCount, model.advertiseData!!.total_likes.getViewsFormat())
            } else {
                holder.tvLikeCount.visibility = View.INVISIBLE
            }
            setTextualData(holder.tvCommentCount, model.advertiseData!!.total_comments.toString())

            ImageLoader.loadImage(context, holder.ivProfilPic!!, model.advertiseData!!.client.thumb_avatar_url, placeHolder = R.drawable.ic_placeholder_post)
            holder.onBind(postModels[position],requestManager)
            manageLikeUnlikeStatus(holder.tbLike, model.advertiseData!!.is_like)

            manageVisibilityPostDescriptionVideo(model.advertiseData!!, holder)

        } else {

            // Post branch: the author comes from postData.user instead of the advertisement's
            // client.
            managePostCommentEnableStatusVideo(holder, model.postData!!.comment_enable, model.postData!!.total_comments)
            setTextualData(holder.tvNameCelebs, model.postData!!.user.name)
            if (!TextUtils.isEmpty(model?.postData!!.user!!.name)) {
                holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                holder.tvNameCelebs.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.dimen_5dp)
            }
            setTextualData(holder.tvCreatedAt, model.postData!!.created_date)

            // The safe calls let a missing user fall through to the "follow" text and dark colour.
            if (model?.postData?.user?.is_following == true) {
                holder.tvFollowStatus.setTextColor(ContextCompat.getColor(context, R.color.colorlblPurple))
                setTextualData(holder.tvFollowStatus, context.getString(R.string.following))
            } else {
                holder.tvFollowStatus.setTextColor(ContextCompat.getColor(context, R.color.colorFontDark))
                setTextualData(holder.tvFollowStatus, context.getString(R.string.follow))
            }

            // This plain-number text is replaced on the next step whenever the count is non-zero.
            // When the count is zero, the label is hidden anyway.
            setTextualData(holder.tvLikeCount, model.postData!!.total_likes.toString())
            if (model.postData!!.total_likes != 0) {
                holder.tvLikeCount.visibility = View.VISIBLE
                setTextualData(holder.tvLikeCount, model.postData!!.total_likes.getViewsFormat())
            } else {
                holder.tvLikeCount.visibility = View.INVISIBLE
            }
            setTextualData(holder.tvCommentCount, model.postData!!.total_comments.toString())

            // The stored user id defaults to 0 when none is saved. On the user's own posts the
            // follow label is hidden.
            if (model.postData!!.user_id == Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)) {
                holder.tvFollowStatus.visibility = View.GONE
            } else {
                holder.tvFollowStatus.visibility = View.VISIBLE
            }
            holder.onBind(postModels[position],requestManager)

            ImageLoader.loadImage(context, holder.ivProfilPic!!, model.postData!!.user.thumb_avatar_url, placeHolder = R.drawable.ic_placeholder_post)

            // The button state is set from the model on every bind, so a recycled holder never
            // shows another item's like state.
            manageLikeUnlikeStatus(holder.tbLike, model.postData!!.is_like)
            manageVisibilityPostDescriptionVideo(model.postData!!, holder)
        }

    }

    /**
     * The holder for image rows. It looks up its views once and registers itself as the click
     * listener for nine of them. Like toggles go to the like listener, which is given this holder
     * so it can read the position at the moment of the toggle.
     */
    inner class MyViewHolder constructor(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val ivProfilPic: CircleImageView
        val tvNameCelebs: TextView
        val tvCreatedAt: TextView
        val tvFollowStatus: TextView
        val tbLike: LikeButton
        val ibComment: ImageButton
        val ibShare: ImageButton
        val tvLikeCount: TextView
        val tvCommentCount: TextView
        val ivPost: ImageView
        /**
         * llPost holds the view with id flPost, and onClick matches taps on it by R.id.flPost.
         */
        val llPost: RelativeLayout
        val rlPost: ConstraintLayout
        val ibMenuDots: ImageButton
        val tvPostDetail: TextView
        val tvViewMore: TextView

        init {
            this.ivProfilPic = view.findViewById(R.id.ivProfilPic)
            this.tvNameCelebs = view.findViewById(R.id.tvNameCelebs)
            this.tvCreatedAt = view.findViewById(R.id.tvCreatedAt)
            this.tvFollowStatus = view.findViewById(R.id.tvFollowStatus)
            this.tbLike = view.findViewById(R.id.tbLike)
            this.ibComment = view.findViewById(R.id.ibPostComment)
            this.ibShare = view.findViewById(R.id.ibShare)
            this.tvLikeCount = view.findViewById(R.id.tvLikeCount)
            this.tvCommentCount = view.findViewById(R.id.tvCommentCount)
            ivPost = view.findViewById(R.id.ivPost)
            llPost = view.findViewById(R.id.flPost)
            rlPost = view.findViewById(R.id.rlPost)
            ibMenuDots = view.findViewById(R.id.ibMenuDots)
            tvPostDetail = view.findViewById(R.id.tvPostDetail)
            tvViewMore = view.findViewById(R.id.tvViewMore)

            ibComment.setOnClickListener(this)
            ibShare.setOnClickListener(this)
            llPost.setOnClickListener(this)
            rlPost.setOnClickListener(this)
            ibMenuDots.setOnClickListener(this)
            ivProfilPic.setOnClickListener(this)
            tvFollowStatus.setOnClickListener(this)
            tvCommentCount.setOnClickListener(this)
            tvViewMore.setOnClickListener(this)
            // The listener reads adapterPosition when the toggle happens, not the position this
            // row had when it was bound.
            tbLike.setOnLikeListener(likeListener(this, tvLikeCount))
        }

        override fun onClick(view: View) {
            // ignore clicks arriving within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
                return
            }
            // The timestamp is updated before the position check, so a tap dropped for lack of a
            // position still starts a new interval.
            lastClickedTime = SystemClock.elapsedRealtime()
            // Read once, so the immediate callback and the delayed count update use the same index.
            // A row being removed or laid out again has no position, and the tap is dropped.
            val adapterPosition = getAdapterPosition()
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The item is kept so the delayed runnable can confirm by identity that the row still
            // shows the same object.
            val item = postModels[adapterPosition]
            when (view.id) {
                R.id.tvFollowStatus,
                R.id.ibPostComment,
                R.id.ibShare,
                R.id.tvCommentCount,
                R.id.flPost,
                R.id.rlPost,
                R.id.ibMenuDots,
                R.id.ivProfilPic,
                R.id.tvViewMore -> {
                    // Opening the post (flPost, rlPost) also sends a like, so only those taps move
                    // the count, one second later on the looper of the thread that created the
                    // Handler, after onItemClick has already fired, and only while this row still
                    // shows the item. increasePostLikeCount returns early when the item is already
                    // marked liked.
                    if (view.id == R.id.flPost || view.id == R.id.rlPost) {
                        Handler().postDelayed(Runnable {
                            if (getAdapterPosition() == adapterPosition && postModels[adapterPosition] === item) increasePostLikeCount(adapterPosition, tvLikeCount, item.is_advertisement)
                        }, 1000)
                    }
                    onItemClick.onItemClick(adapterPosition, view, postModels[adapterPosition].is_advertisement)
                }

            }
        }
    }

    /**
     * The holder for video rows. It exposes the video container, thumbnail, volume control and
     * progress bar. onBind sizes the container and loads the preview image. Clicks follow the same
     * debounce and position rules as the image row.
     */
    inner class VideoViewHolder constructor(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * This is assigned in onBind. Reading it before the first onBind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var requestManager:RequestManager
        val ivProfilPic: CircleImageView
        val tvNameCelebs: TextView
        val tvCreatedAt: TextView
        val tvFollowStatus: TextView
        val tbLike: LikeButton
        val ibComment: ImageButton
        val ibShare: ImageButton
        val tvLikeCount: TextView
        val tvCommentCount: TextView
        val rlPost: ConstraintLayout
        val ibMenuDots: ImageButton
        val tvPostDetail: TextView
        var flVideo:FrameLayout
        var thumbnail:ImageView
        var thumbnailContainer:FrameLayout
        var volumeControl:ImageView
        var progressBar:ProgressBar

        val tvViewMore: TextView

        init {
            this.ivProfilPic = view.findViewById<View>(R.id.ivProfilPic) as CircleImageView
            this.tvNameCelebs = view.findViewById(R.id.tvNameCelebs)
            this.tvCreatedAt = view.findViewById(R.id.tvCreatedAt)

            this.tvFollowStatus = view.findViewById(R.id.tvFollowStatus)
            this.tbLike = view.findViewById(R.id.tbLike)
            this.ibComment = view.findViewById(R.id.ibPostComment)
            this.ibShare = view.findViewById(R.id.ibShare)
            this.tvLikeCount = view.findViewById(R.id.tvLikeCount)
            this.tvCommentCount = view.findViewById(R.id.tvCommentCount)

            this.rlPost = view.findViewById(R.id.rlPost)
            this.ibMenuDots = view.findViewById(R.id.ibMenuDots)
            this.tvPostDetail = view.findViewById(R.id.tvPostDetail)
            this.tvViewMore = view.findViewById(R.id.tvViewMore)

            // The container id is spelled video_conainer, and onClick matches that same spelling.
            this.flVideo = view.findViewById(R.id.video_conainer)
            this.thumbnail = view.findViewById(R.id.thumbnail)
            this.thumbnailContainer = view.findViewById(R.id.thumbnail_container)
            this.volumeControl = view.findViewById(R.id.volume_control)
            this.progressBar = view.findViewById(R.id.progressBar)


            ibComment.setOnClickListener(this)
            ibShare.setOnClickListener(this)
            flVideo.setOnClickListener(this)
            rlPost.setOnClickListener(this)
            ibMenuDots.setOnClickListener(this)
            ivProfilPic.setOnClickListener(this)
            tvFollowStatus.setOnClickListener(this)
            tvCommentCount.setOnClickListener(this)
            tvViewMore.setOnClickListener(this)
            tbLike.setOnLikeListener(likeListener(this, tvLikeCount))
        }

        /**
         * The height is widthPixels × height ÷ width of the media. For example, with widthPixels
         * 1080 and a 1920×1080 item, that is 1080 / (1920/1080) = 607.5, stored as 607. When width
         * is 0 or less, the area becomes a square of widthPixels. The thumbnail container and the
         * video frame always get the same height.
         */
        fun onBind(mediaObject: HomePostAdvertisementModel,requestManager: RequestManager) {
            this.requestManager=requestManager
            // Storing the holder on its root view lets code that has only the row view reach this
            // holder.
            view.tag = this
            // A null preview URL becomes an empty string before it is passed to Glide.
            var thumbNailUrl=""
            if (mediaObject.is_advertisement) {

                // For the 1920×1080 advertisement above, scaledHeight is 607.5. The next step then
                // compares it with the advertisement's own height.
                val scaledHeight = if (mediaObject.advertiseData!!.width > 0) {
                    widthPixels / (mediaObject.advertiseData!!.width.toFloat() / mediaObject.advertiseData!!.height)
                } else {
                    widthPixels.toFloat()
                }
                // advertisements never shrink below their own height
                val videoHeight = if(mediaObject?.advertiseData?.height?: 0 > scaledHeight.toInt()) mediaObject.advertiseData?.height?:0 else scaledHeight.toInt()
                thumbnailContainer.layoutParams.height = videoHeight
                flVideo.layoutParams.height = videoHeight
                thumbNailUrl=mediaObject.advertiseData?.video_prev_img_url?:""
            } else {

                // Posts have no minimum height. A 1920×1080 post at widthPixels 1080 gets 607, and
                // a post with width 0 gets a square of widthPixels.
                if (mediaObject.postData!!.width > 0) {
                    val scaledHeight = widthPixels / (mediaObject.postData!!.width.toFloat() / mediaObject.postData!!.height)
                    thumbnailContainer.layoutParams.height = scaledHeight.toInt()
                    flVideo.layoutParams.height = scaledHeight.toInt()

                } else {
                    thumbnailContainer.layoutParams.height = widthPixels
                    flVideo.layoutParams.height =  widthPixels
                }
                thumbNailUrl=mediaObject.postData?.video_prev_img_url?:""
            }
            // FIT_CENTER is reset on every bind, so a recycled holder does not show the
            // placeholder with the FIT_XY left over from an earlier item.
            thumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
            requestManager
                    .load(thumbNailUrl)
                    .addListener(object : RequestListener<Drawable?> {
                        // Returning false lets Glide go on and apply its own error handling to the
                        // target.
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        // Once the real image arrives, FIT_XY stretches it to fill the container,
                        // whose height was already set from the media's aspect ratio. Returning
                        // false lets Glide still set the drawable into the thumbnail.
                        override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            thumbnail.scaleType = ImageView.ScaleType.FIT_XY
                            return false
                        }
                    }).into(thumbnail)
        }

        override fun onClick(view: View) {


            // ignore clicks arriving within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
                return
            }
            lastClickedTime = SystemClock.elapsedRealtime()
            // Like the image row, the position is read once and shared by the immediate callback
            // and the delayed runnable.
            val postion = getAdapterPosition()
            if (postion == RecyclerView.NO_POSITION) return
            val item = postModels.get(postion)
            when (view.id) {
                R.id.video_conainer,
                R.id.ibPostComment,
                R.id.ibShare,
                R.id.tvCommentCount,
                R.id.tvFollowStatus,
                R.id.rlPost,
                R.id.ibMenuDots,
                R.id.ivProfilPic,
                R.id.tvViewMore -> {
                    // Same delayed increment as the image row. Here the video container replaces
                    // flPost among the views that open the post.
                    if (view.id == R.id.video_conainer || view.id == R.id.rlPost) {
                        Handler().postDelayed({
                            if (getAdapterPosition() == postion && postModels.get(postion) === item) increasePostLikeCount(postion, tvLikeCount, item.is_advertisement)
                        }, 1000)
                    }
                    onItemClick.onItemClick(postion, view, postModels.get(postion).is_advertisement)
                }

            }
        }


    }

    /**
     * A like or unlike on a row's like button moves its count and goes to onItemClick with isLike.
     */
    private fun likeListener(holder: RecyclerView.ViewHolder, tvLikeCount: TextView) = object : OnLikeListener {
        // increasePostLikeCount runs first, so the model and the label are already updated when
        // onItemClick receives isLike true. If the item is already marked liked, the count stays
        // the same but the callback still fires.
        override fun liked(likeButton: LikeButton) {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            increasePostLikeCount(position, tvLikeCount, postModels[position].is_advertisement)
            onItemClick.onItemClick(position, likeButton, postModels[position].is_advertisement, true)
        }

        // decreasePostLikeCount clears is_like and lowers the count before onItemClick receives
        // isLike false.
        override fun unLiked(likeButton: LikeButton) {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            decreasePostLikeCount(position, tvLikeCount, postModels[position].is_advertisement)
            onItemClick.onItemClick(position, likeButton, postModels[position].is_advertisement, false)
        }
    }

    /**
     * The loading holder carries no fields and is never bound to data.
     */
    inner class LoadingViewHolder constructor(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Fills an image row. Advertisements hide both the follow label and the menu button and always
     * show the fixed text "Sponsored" in place of a date. Posts show the menu again, which matters
     * for recycled holders. Advertisements use the client's avatar_url, while posts use the user's
     * thumb_avatar_url.
     */
    private fun setData(holder: MyViewHolder, position: Int) {
        val model = postModels[position]
        holder.tbLike.tag = position

        if (model.is_advertisement) {
            holder.tvFollowStatus.visibility = View.GONE
            holder.ibMenuDots.visibility = View.GONE
            managePostCommentEnableStatus(holder, model.advertiseData!!.comment_enable, model.advertiseData!!.total_comments)

            setTextualData(holder.tvNameCelebs, model.advertiseData!!.client.name)
            setTextualData(holder.tvCreatedAt, "Sponsored")
            if (model?.advertiseData!!.total_likes != 0) {
                holder.tvLikeCount.visibility = View.VISIBLE
                setTextualData(holder.tvLikeCount, model.advertiseData!!.total_likes.getViewsFormat())
            } else {
                holder.tvLikeCount.visibility = View.INVISIBLE
            }
            setTextualData(holder.tvCommentCount, model.advertiseData!!.total_comments.toString())

            ImageLoader.loadImage(context, holder.ivProfilPic!!, model.advertiseData!!.client.avatar_url, placeHolder = R.drawable.ic_placeholder_post)
            manageLikeUnlikeStatus(holder.tbLike, model.advertiseData!!.is_like)


            // The height uses the same formula as video rows, but here advertisements get no
            // minimum height. For example, a 1200×1600 image at widthPixels 1080 gives 1080 / 0.75
            // = 1440.
            val scaledHeight = if (model.advertiseData!!.width > 0) {
                widthPixels / (model.advertiseData!!.width.toFloat() / model.advertiseData!!.height)
            } else {
                widthPixels.toFloat()
            }
            // The height is set before the load starts, so the row reaches its final size before
            // the image arrives.
            holder.ivPost.layoutParams.height=scaledHeight.toInt()
            ImageLoader.loadImage(context, holder.ivPost!!, model.advertiseData!!.img_url, placeHolder = R.drawable.ic_placeholder_profile,actualWidth = model.advertiseData!!.width)
            manageVisibilityPostDescription(model.advertiseData!!, holder)
        } else {
            // The advertisement branch hides the menu button, so it is made visible again here for
            // posts.
            holder.ibMenuDots.visibility = View.VISIBLE

            managePostCommentEnableStatus(holder, model.postData!!.comment_enable, model.postData!!.total_comments)
            setTextualData(holder.tvNameCelebs, model.postData!!.user.name)
            if (!TextUtils.isEmpty(model?.postData!!.user!!.name)) {
                holder.tvNameCelebs.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0)
                holder.tvNameCelebs.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.dimen_5dp)
            }
            setTextualData(holder.tvCreatedAt, model.postData!!.created_date)

            if (model?.postData!!.user.is_following) {
                holder.tvFollowStatus.setTextColor(ContextCompat.getColor(context, R.color.colorlblPurple))
                setTextualData(holder.tvFollowStatus, context.getString(R.string.following))
            } else {
                holder.tvFollowStatus.setTextColor(ContextCompat.getColor(context, R.color.colorFontDark))
                setTextualData(holder.tvFollowStatus, context.getString(R.string.follow))
            }
            if (model?.postData!!.total_likes != 0) {
                holder.tvLikeCount.visibility = View.VISIBLE
                setTextualData(holder.tvLikeCount, model.postData!!.total_likes.getViewsFormat())
            } else {
                holder.tvLikeCount.visibility = View.INVISIBLE
            }
            setTextualData(holder.tvCommentCount, model.postData!!.total_comments.toString())

            if (model.postData!!.user_id == Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)) {
                holder.tvFollowStatus.visibility = View.GONE
            } else {
                holder.tvFollowStatus.visibility = View.VISIBLE
            }

            ImageLoader.loadImage(context, holder.ivProfilPic!!, model.postData!!.user.thumb_avatar_url, placeHolder = R.drawable.ic_placeholder_post)

            val scaledHeight = if (model.postData!!.width > 0) {
                widthPixels / (model.postData!!.width.toFloat() / model.postData!!.height)
            } else {
                widthPixels.toFloat()
            }
            holder.ivPost.layoutParams.height=scaledHeight.toInt()
            ImageLoader.loadImage(context, holder.ivPost!!, model.postData!!.img_url, placeHolder = R.drawable.ic_placeholder_profile,actualWidth = model.postData!!.width)
            manageLikeUnlikeStatus(holder.tbLike, model.postData!!.is_like)

            manageVisibilityPostDescription(model.postData!!, holder)

        }

    }


    /**
     * An empty or null description hides both the text and "view more". Otherwise the text is
     * shown, and "view more" appears only when the text is at least 70 characters: 69 hides it and
     * 70 shows it. The length is read from the TextView after setTextualData has set it.
     */
    private fun manageVisibilityPostDescription(model: PostModel, holder: MyViewHolder) {
        if (TextUtils.isEmpty(model.description)) {
            holder.tvPostDetail.visibility = View.GONE
            holder.tvViewMore.visibility = View.GONE
        } else {
            holder.tvPostDetail.visibility = View.VISIBLE
            setTextualData(holder.tvPostDetail, model.description)
            if (holder.tvPostDetail.length() < 70) {
                holder.tvViewMore.visibility = View.GONE
            } else {
                holder.tvViewMore.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The same rule as the PostModel version, applied to an advertisement's description.
     */
    private fun manageVisibilityPostDescription(model: AdvertiseNewModel, holder: MyViewHolder) {
        if (TextUtils.isEmpty(model.description)) {
            holder.tvPostDetail.visibility = View.GONE
            holder.tvViewMore.visibility = View.GONE
        } else {
            holder.tvPostDetail.visibility = View.VISIBLE
            setTextualData(holder.tvPostDetail, model.description)
            if (holder.tvPostDetail.length() < 70) {
                holder.tvViewMore.visibility = View.GONE
            } else {
                holder.tvViewMore.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The same 70-character rule, for the post description on a video row.
     */
    private fun manageVisibilityPostDescriptionVideo(model: PostModel, holder: VideoViewHolder) {
        if (TextUtils.isEmpty(model.description)) {
            holder.tvPostDetail.visibility = View.GONE
            holder.tvViewMore.visibility = View.GONE
        } else {
            holder.tvPostDetail.visibility = View.VISIBLE
            setTextualData(holder.tvPostDetail, model.description)
            if (holder.tvPostDetail.length() < 70) {
                holder.tvViewMore.visibility = View.GONE
            } else {
                holder.tvViewMore.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The same 70-character rule, for the advertisement description on a video row.
     */
    private fun manageVisibilityPostDescriptionVideo(model: AdvertiseNewModel, holder: VideoViewHolder) {
        if (TextUtils.isEmpty(model.description)) {
            holder.tvPostDetail.visibility = View.GONE
            holder.tvViewMore.visibility = View.GONE
        } else {
            holder.tvPostDetail.visibility = View.VISIBLE
            setTextualData(holder.tvPostDetail, model.description)
            if (holder.tvPostDetail.length() < 70) {
                holder.tvViewMore.visibility = View.GONE
            } else {
                holder.tvViewMore.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Null or empty input becomes "", so a recycled view never keeps the previous item's text.
     */
    private fun setTextualData(textView: TextView, data: String?) {
        textView.setText(if (TextUtils.isEmpty(data)) "" else data)
    }

    private fun manageLikeUnlikeStatus(tbLike: LikeButton, isLike: Boolean) {
        if (isLike) {
            tbLike.isLiked = true
        } else {
            tbLike.isLiked = false
        }
    }

    /**
     * Any comment_enable value other than the enable and disable constants changes nothing. The
     * comment views then keep the visibility left by the previous item bound to this holder. With
     * comments enabled but none posted, the count becomes INVISIBLE and the button stays visible.
     */
    private fun managePostCommentEnableStatus(holder: MyViewHolder, comment_enable: Int, total_comments: Int) {
        if (comment_enable == WSConstants.WS_STATUS_ENABLE) {
            holder.ibComment.visibility = View.VISIBLE
            if (total_comments != 0) {
                holder.tvCommentCount.visibility = View.VISIBLE
            } else {
                holder.tvCommentCount.visibility = View.INVISIBLE
            }
        } else if (comment_enable == WSConstants.WS_STATUS_DISABLE) {
            holder.ibComment.visibility = View.GONE
            holder.tvCommentCount.visibility = View.INVISIBLE
        }
    }

    /**
     * The same comment-visibility rule as managePostCommentEnableStatus, for the video row's
     * views.
     */
    private fun managePostCommentEnableStatusVideo(holder: VideoViewHolder, comment_enable: Int, total_comments: Int) {
        if (comment_enable == WSConstants.WS_STATUS_ENABLE) {
            holder.ibComment.visibility = View.VISIBLE
            if (total_comments != 0) {
                holder.tvCommentCount.visibility = View.VISIBLE
            } else {
                holder.tvCommentCount.visibility = View.INVISIBLE
            }
        } else if (comment_enable == WSConstants.WS_STATUS_DISABLE) {
            holder.ibComment.visibility = View.GONE
            holder.tvCommentCount.visibility = View.INVISIBLE
        }
    }


    /**
     * is_like is always cleared. The count drops by one only while it is above zero, so it never
     * goes negative. For example, 5 becomes 4 and is shown, while 1 becomes 0 and the label turns
     * INVISIBLE. A count already at 0 stays at 0 and is hidden. The `!!` reads throw when the
     * matching data object is null.
     */
    private fun decreasePostLikeCount(position: Int, tvLikeCount: TextView, isAdvertisement: Boolean) {
        if (isAdvertisement) {
            postModels[position].advertiseData!!.is_like = false
            if (postModels[position].advertiseData!!.total_likes > 0) {
                postModels[position].advertiseData!!.total_likes = postModels[position].advertiseData!!.total_likes - 1
                if (postModels[position].advertiseData!!.total_likes != 0) {
                    tvLikeCount.visibility = View.VISIBLE
                    setTextualData(tvLikeCount, postModels[position].advertiseData!!.total_likes.getViewsFormat())
                } else {
                    tvLikeCount.visibility = View.INVISIBLE
                }
            } else if (postModels[position].advertiseData!!.total_likes == 0) {
                tvLikeCount.visibility = View.INVISIBLE
            }


        } else if (!isAdvertisement) {
            postModels[position].postData!!.is_like = false
            if (postModels[position].postData!!.total_likes > 0) {
                postModels[position].postData!!.total_likes = postModels[position].postData!!.total_likes - 1
                if (postModels[position].postData!!.total_likes != 0) {
                    tvLikeCount.visibility = View.VISIBLE

                    setTextualData(tvLikeCount, postModels[position].postData!!.total_likes.getViewsFormat())
                } else {
                    tvLikeCount.visibility = View.INVISIBLE
                }
            } else if (postModels[position].postData!!.total_likes == 0) {
                tvLikeCount.visibility = View.INVISIBLE
            }
        }
    }


    /**
     * The count goes up by one only when the item is not yet marked liked. is_like is then set to
     * true, so a second call for the same item changes nothing until an unlike clears it.
     */
    internal fun increasePostLikeCount(position: Int, tvLikeCount: TextView, isAdvertisement: Boolean) {
        // For example, an unliked advertisement with 0 likes goes to 1, the label is shown with
        // the formatted count, and is_like becomes true. A second call then returns at the first
        // check.
        if (isAdvertisement) {
            if (postModels.get(position).advertiseData != null && postModels.get(position).advertiseData!!.is_like) {
                return
            }
            if (postModels.get(position).advertiseData != null) {
                postModels.get(position).advertiseData!!.total_likes = (postModels.get(position).advertiseData?.total_likes?:0) + 1
            }


            // The same holds for advertisements as for posts below: after the increment the count
            // is at least 1, so the visible branch is the one taken.
            if (postModels.get(position).advertiseData != null && postModels.get(position).advertiseData!!.total_likes == 0) {
                tvLikeCount.visibility = View.INVISIBLE
            } else {
                tvLikeCount.visibility = View.VISIBLE
                setTextualData(tvLikeCount, postModels.get(position).advertiseData?.total_likes!!.getViewsFormat())
                postModels.get(position).advertiseData?.is_like = true
            }

        } else if (!isAdvertisement) {
            if (postModels.get(position).postData != null && postModels.get(position).postData!!.is_like) {
                return
            }
            if (postModels.get(position).postData != null) {
                // After this step the count is at least 1, so the INVISIBLE branch below is
                // not reached.
                postModels.get(position).postData!!.total_likes = (postModels.get(position).postData?.total_likes?:0) + 1
            }

            if (postModels.get(position).postData != null && postModels.get(position).postData!!.total_likes == 0) {
                tvLikeCount.visibility = View.INVISIBLE
            } else {
                tvLikeCount.visibility = View.VISIBLE
                setTextualData(tvLikeCount, postModels.get(position).postData!!.total_likes.getViewsFormat())
                // Marking the item liked last is what makes the early return above stop repeat
                // increments, for example the delayed increment queued by a tap that opens the
                // post.
                postModels.get(position).postData?.is_like = true
            }
        }

    }

}
