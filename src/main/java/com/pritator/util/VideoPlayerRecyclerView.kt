package com.pritator.util

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pritator.adapter.PostsAdapter
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

/**
 * The home feed list. When it comes to rest, the video row with the most of its video on screen
 * plays in one shared player, whose view is moved into that row's video container; the row's
 * thumbnail covers it until the first frame is ready. Rows are found through the
 * PostsAdapter.VideoViewHolder each video row sets as its item view's tag. The player is built on
 * first use and gone after releasePlayer.
 */
class VideoPlayerRecyclerView : RecyclerView {

    private var mediaObjects = ArrayList<HomePostAdvertisementModel>()
    private var videoPlayer: SimpleExoPlayer? = null
    private var videoSurfaceView: PlayerView? = null
    /** The row whose container holds the player view, and its adapter position. */
    private var playingHolder: PostsAdapter.VideoViewHolder? = null
    private var playPosition = NO_POSITION
    private var loadMorePostsListner: loadMorePosts? = null
    /** Set by a fresh list: the first visible video starts after the next layout. */
    private var playAfterLayout = false

    /**
     * Playback position of the current video in milliseconds, 0 when nothing plays.
     */
    val currentPosition: Long
        get() = videoPlayer?.currentPosition ?: 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) {
                    playVideo()
                    if (!canScrollVertically(1)) {
                        loadMorePostsListner?.onLoadMorePosts()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    loadMorePostsListner?.loadMoreData()
                }
            }
        })
        addOnChildAttachStateChangeListener(object : OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {}

            // A playing row scrolled out of sight stops its video.
            override fun onChildViewDetachedFromWindow(view: View) {
                if (playingHolder != null && view == playingHolder?.itemView) {
                    resetVideoView()
                }
            }
        })
    }

    /**
     * The feed's rows, by adapter position. [isFirstPage] marks a fresh list: the video shown so
     * far stops, and the first visible video starts once the rows are laid out.
     */
    fun setMediaObjects(mediaObjects: ArrayList<HomePostAdvertisementModel>?, isFirstPage: Boolean) {
        this.mediaObjects = mediaObjects ?: ArrayList()
        if (isFirstPage) {
            resetVideoView()
            playAfterLayout = true
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (playAfterLayout) {
            playAfterLayout = false
            post { playVideo() }
        }
    }

    fun setLoadMorePostsListner(listener: loadMorePosts) {
        loadMorePostsListner = listener
    }

    fun pausePlayer() {
        videoPlayer?.playWhenReady = false
    }

    /**
     * Plays on where the video paused, or starts the visible video when none is in place.
     */
    fun resumePlayer() {
        if (playingHolder != null && videoPlayer != null) {
            videoPlayer?.playWhenReady = true
        } else {
            playVideo()
        }
    }

    /**
     * Resumes at [position] milliseconds, e.g. where the full-screen player left the same video.
     */
    fun resumePlayerWithCurrentIndex(position: Long) {
        resumePlayer()
        videoPlayer?.seekTo(position)
    }

    /**
     * The feed's view is gone (its fragment's view was destroyed): the player goes with it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releasePlayer()
    }

    fun releasePlayer() {
        resetVideoView()
        videoPlayer?.release()
        videoPlayer = null
        videoSurfaceView = null
    }

    private fun playVideo() {
        val holder = findMostVisibleVideoRow()
        if (holder == null) {
            resetVideoView()
            return
        }
        val position = holder.adapterPosition
        if (position == playPosition && playingHolder === holder) {
            videoPlayer?.playWhenReady = true
            return
        }
        if (position >= mediaObjects.size) {
            return
        }
        resetVideoView()
        val item = mediaObjects[position]
        val videoUrl = (if (item.is_advertisement) item.advertiseData?.img_url else item.postData?.img_url) ?: return

        val player = videoPlayer ?: buildPlayer()
        val surfaceView = videoSurfaceView!!
        playPosition = position
        playingHolder = holder
        holder.flVideo.addView(surfaceView)
        holder.volumeControl.isSelected = player.volume == 0f
        holder.volumeControl.setOnClickListener {
            player.volume = if (player.volume == 0f) 1f else 0f
            holder.volumeControl.isSelected = player.volume == 0f
        }
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.prepare()
        player.playWhenReady = true
    }

    private fun buildPlayer(): SimpleExoPlayer {
        val player = SimpleExoPlayer.Builder(context).build()
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val holder = playingHolder ?: return
                when (state) {
                    Player.STATE_BUFFERING -> holder.progressBar.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        holder.progressBar.visibility = View.GONE
                        holder.thumbnail.visibility = View.GONE
                        videoSurfaceView?.visibility = View.VISIBLE
                    }
                    else -> holder.progressBar.visibility = View.GONE
                }
            }
        })
        val surfaceView = PlayerView(context)
        surfaceView.visibility = View.INVISIBLE
        surfaceView.useController = false
        surfaceView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        surfaceView.player = player
        videoPlayer = player
        videoSurfaceView = surfaceView
        return player
    }

    /**
     * The video row whose video container shows the most pixels, or null when no video row is
     * on screen.
     */
    private fun findMostVisibleVideoRow(): PostsAdapter.VideoViewHolder? {
        var best: PostsAdapter.VideoViewHolder? = null
        var bestHeight = 0
        val visible = Rect()
        for (i in 0 until childCount) {
            val holder = getChildAt(i).tag as? PostsAdapter.VideoViewHolder ?: continue
            if (holder.flVideo.getLocalVisibleRect(visible) && visible.height() > bestHeight) {
                bestHeight = visible.height()
                best = holder
            }
        }
        return best
    }

    /**
     * Stops the video and gives its row back its thumbnail.
     */
    private fun resetVideoView() {
        val holder = playingHolder ?: return
        videoPlayer?.stop()
        (videoSurfaceView?.parent as? ViewGroup)?.removeView(videoSurfaceView)
        videoSurfaceView?.visibility = View.INVISIBLE
        holder.thumbnail.visibility = View.VISIBLE
        holder.progressBar.visibility = View.GONE
        holder.volumeControl.setOnClickListener(null)
        playingHolder = null
        playPosition = NO_POSITION
    }
}
