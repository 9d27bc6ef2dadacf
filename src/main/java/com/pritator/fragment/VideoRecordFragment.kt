/*
 * Plays the video given by the KEY_VIDEO_URL argument in an ExoPlayer preview and lets the user
 * pick a filter. Picking a filter re-encodes the original video through GPUMp4Composer into a new
 * MP4 file, and the preview then plays that file. Save sends either the original URL or the
 * filtered file's path, along with the reported video size, to CreateMemberPostFragment in the
 * container chosen by the FROM argument. The player exists only from onStart to onStop: it is
 * built in initializePlayer and released in releasePlayer, and onPause, onResume and
 * onHiddenChanged assume it is set. While this screen is resumed, HomeFragment's video is paused,
 * and it restarts when this view is destroyed.
 */
package com.pritator.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritator.AkaApp
import com.pritator.R
import com.pritator.imageeditor.filters.FilterListener
import com.pritator.imageeditor.filters.FilterViewVideoAdapter
import com.pritator.imageeditor.photoeditor.PhotoFilter
import com.pritator.util.Constants
import com.pritator.util.FileUtils
import com.pritator.videoeditor.filter.GlFilter
import com.pritator.videoeditor.filter.GlFilterGroup
import com.pritator.videoeditor.filter.GlMonochromeFilter
import com.pritator.videoeditor.filter.GlVignetteFilter
import com.pritator.videoeditor.videocomposer.FillMode
import com.pritator.videoeditor.videocomposer.GPUMp4Composer
import com.pritator.videoeditor.videorecoder.FilterType
import com.pritator.webservice.WSConstants
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("CAST_NEVER_SUCCEEDS", "DEPRECATION")
class VideoRecordFragment : BaseFragment(), Player.EventListener, FilterListener {

    private var mp4Composer: GPUMp4Composer? = null
    /**
     * Assigned in initializePlayer from onStart. isPlaying, onPause, onResume, onHiddenChanged and
     * onFilterSelected use it without checking whether it is set.
     */
    private lateinit var player: SimpleExoPlayer
    /**
     * releasePlayer resets this to 0 before initializePlayer seeks to it, so each onStart plays
     * from the beginning.
     */
    private var playbackPosition: Long = 0
    private var resizedBitmap: Bitmap? = null

    /**
     * Null until save or a filter composition sets it. It holds videoRes when no filter was
     * applied, and otherwise the newest composed file.
     */
    var videoPath: String? = null
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var thumbImage: String? = null
    private var postTypeValue: String? = null
    private var videoRes: String = ""
    /**
     * Selects the container in launchCreatePostFragment and defaults to FROM_HOME_FRAGMENT when
     * the key is absent.
     */
    private var from_fragment: Byte? = 0
    /**
     * changeFilter always replaces this before startCodec runs, so this initial group is never
     * used to encode.
     */
    private var glFilter: GlFilter? = GlFilterGroup(GlMonochromeFilter(), GlVignetteFilter())
    private val mFilterViewAdapter = FilterViewVideoAdapter(this)
    /**
     * Stays true until a non-DEFAULT filter is picked, and decides whether save sends videoRes or
     * the composed videoPath.
     */
    private var isDefault: Boolean = true
    /**
     * Passes ExoPlayer's minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs,
     * minDurationToRetainAfterDiscardMs and bandwidthFraction, in that order.
     */
    private val adaptiveTrackSelectionFactory: AdaptiveTrackSelection.Factory by lazy {
        AdaptiveTrackSelection.Factory(
            10000,
            25000,
            25000,
            0.7f
        )
    }
    private var lastClickedTime: Long = 0

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_video_record_filter
    }

    /**
     * Save starts disabled and is enabled only when the player reports a video size, so the size
     * values sent on save are set by then.
     */
    override fun initializeComponent(view: View) {
        requireView().findViewById<ImageButton>(R.id.header_ibBack).setImageResource(R.drawable.ic_close)
        requireView().findViewById<ImageButton>(R.id.header_ibBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.header_ibSave).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.header_ibSave).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.header_ibSave).setImageResource(R.drawable.ic_check)
        requireView().findViewById<ImageButton>(R.id.header_ibSave).setOnClickListener(this)
        setProgressBarVisible(false)
        // Without arguments, videoRes stays empty and the filter list gets no layout manager or
        // adapter.
        arguments?.let {
            videoRes = it.getString(Constants.KEY_VIDEO_URL, "")
            postTypeValue = it.getString(Constants.POST_TYPE, WSConstants.WS_PARAM_IMAGE)
            from_fragment = it.getByte(Constants.FROM, Constants.FROM_HOME_FRAGMENT)
            Log.e(TAG + "videoRes", videoRes)
            val filterLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvFilterView).layoutManager = filterLayoutManager
            requireView().findViewById<RecyclerView>(R.id.rvFilterView).adapter = mFilterViewAdapter
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // A tap within MAX_CLICK_INTERVAL of the last accepted tap is dropped. Dropped taps do not
        // move lastClickedTime.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view!!.id) {

            R.id.header_ibSave -> {
                if (isPlaying())
                    player.stop()
                // With no filter applied, the original source is passed on instead of a composed
                // file.
                if (isDefault)
                    videoPath = videoRes

                launchCreatePostFragment(from_fragment!!)
            }

            R.id.header_ibBack -> {
                requireFragmentManager().popBackStack()
            }
        }
    }

    /**
     * Builds a new player on every call. The source is prepared before the view is attached, and
     * then playback seeks and starts.
     */
    private fun initializePlayer() {
        val trackSelector = DefaultTrackSelector(adaptiveTrackSelectionFactory)
        player = SimpleExoPlayer.Builder(
            requireContext(),
            DefaultRenderersFactory(requireContext())
        ).setTrackSelector(trackSelector).setLoadControl(DefaultLoadControl()).build()

        prepareExoPlayerLive(videoRes)

        requireView().findViewById<PlayerView>(R.id.video_player_view).player = player
        player.seekTo(playbackPosition)
        player.playWhenReady = true

        player.addListener(this)
        // Can fire again after a filtered file is prepared, which re-enables save and stores that
        // file's dimensions.
        player.addVideoListener(object : VideoListener {
            override fun onVideoSizeChanged(
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float
            ) {
                requireView().findViewById<ImageButton>(R.id.header_ibSave).isEnabled = true
                Log.e("onVideoSizeChanged", "width : $width height: $height")
                videoWidth = width
                videoHeight = height
            }

        })
    }

    /**
     * Also called after composition with a local file path, replacing the source on the same
     * player.
     */
    fun prepareExoPlayerLive(videoRes: String) {
        val mediaSource = ProgressiveMediaSource.Factory(AkaApp.getInstance().buildDataSourceFactory())
            .createMediaSource(Uri.parse(videoRes))
        player.prepare(mediaSource)
    }

    /**
     * After release the player cannot be used until initializePlayer builds a new one in the next
     * onStart.
     */
    private fun releasePlayer() {
        playbackPosition = 0
        player.release()
    }

    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    override fun onStop() {
        releasePlayer()
        super.onStop()
    }

    /**
     * Only pauses; the player is kept until onStop.
     */
    override fun onPause() {
        player.playWhenReady = false
        super.onPause()
    }


    /**
     * Undoes the pause that onResume applies to HomeFragment's video.
     */
    override fun onDestroyView() {

        val homeFragment = activity?.supportFragmentManager?.findFragmentByTag(HomeFragment::class.simpleName)
        (homeFragment as? HomeFragment)?.playVideo(true)

        super.onDestroyView()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // The view stays hidden; nothing in this class makes it visible again.
        requireView().findViewById<PlayerView>(R.id.video_player_view).visibility = View.GONE
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
    }

    override fun onResume() {
        super.onResume()
        player.playWhenReady = true
        val homeFragment = activity?.supportFragmentManager?.findFragmentByTag(HomeFragment::class.simpleName)
        (homeFragment as? HomeFragment)?.playVideo(false)
    }


    //region <LAUNCH FRAGMENT>
    private fun launchCreatePostFragment(from: Byte) {
        // The thumbnail is taken from videoPath, which is the original source or the filtered
        // file.
        resizedBitmap = FileUtils.getImageThumbnailBitmap(requireActivity(), videoPath)
        val createMemberPostFragment = CreateMemberPostFragment()
        val bundle = Bundle()
        bundle.putString(Constants.PATH, videoPath)
        bundle.putString(Constants.THUMBNAIL_IMAGE, resizedBitmap.toString())
        bundle.putString(Constants.POST_TYPE, WSConstants.WS_PARAM_VIDEO)
        bundle.putInt(Constants.VIDEO_WIDTH, videoWidth)
        bundle.putInt(Constants.VIDEO_HEIGHT, videoHeight)
        createMemberPostFragment.arguments = bundle
        // Any other FROM value adds no fragment, so save only stops playback.
        when (from) {
            Constants.FROM_MEMBER_INTRODUCTION -> addFragment(R.id.containerLogin, this, createMemberPostFragment, true, false)
            Constants.FROM_HOME_FRAGMENT -> addFragment(R.id.containerHome, this, createMemberPostFragment, true, false)
        }
    }
    //endregion

    private fun changeFilter(filter: FilterType) {
        glFilter = null
        glFilter = FilterType.createGlFilter(filter, activity)
        startCodec()
    }

    private fun startCodec() {
        // Each run writes a new file, and the composer always reads videoRes, so choosing a second
        // filter replaces the first rather than stacking on it.
        videoPath = generateVideoPath()
        mp4Composer = null
        // PRESERVE_ASPECT_CROP fills the output frame with the filtered video at its aspect ratio.
        mp4Composer = GPUMp4Composer(videoRes, videoPath!!)
            .fillMode(FillMode.PRESERVE_ASPECT_CROP)
            .filter(glFilter)
            .listener(object : GPUMp4Composer.Listener {
                override fun onProgress(progress: Double) {
                    Log.d(TAG, "onProgress = $progress")
                }

                override fun onCompleted() {
                    Log.d(TAG, "onCompleted()")
                    // The player and progress bar are touched only on the UI thread. From here the
                    // preview plays the filtered file, unless the screen has closed meanwhile.
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        setProgressBarVisible(false)
                        Log.e(TAG + " videoPath", videoPath)
                        prepareExoPlayerLive(videoPath!!)
                    }
                }

                // Only hides the progress bar; the preview stays stopped and save stays disabled.
                override fun onCanceled() {
                    setProgressBarVisible(false)
                }

                // The preview stays stopped and save stays disabled until another filter composes
                // successfully.
                override fun onFailed(exception: Exception) {
                    Log.d(TAG, "onFailed()")
                    setProgressBarVisible(false)
                }
            })
            .start()
    }

    /**
     * The name is FILTERAPPLY_VIDEO_ plus a yyyyMMdd_HHmmss stamp and the random part that
     * createTempFile adds, so two runs in the same second still get distinct files. If
     * getExternalFilesDir returns null, createTempFile uses the default temp directory. The method
     * also assigns videoPath as a side effect.
     */
    private fun generateVideoPath(): String {
        val prefix =
            "FILTERAPPLY_VIDEO_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
        val storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        val file = File.createTempFile(prefix, ".mp4", storageDir)
        videoPath = file.absolutePath

        return videoPath.toString()
    }

    override fun onFilterSelected(videoFilter: FilterType?) {
        // DEFAULT is ignored, and a null filter throws. Preview stops and the progress bar stays
        // up until a composer callback hides it; save waits for the filtered video's size.
        if (videoFilter!! != FilterType.DEFAULT) {
            requireView().findViewById<ImageButton>(R.id.header_ibSave).isEnabled = false
            player.stop()
            setProgressBarVisible(true)
            isDefault = false
            changeFilter(videoFilter)
        }
    }

    private fun isPlaying(): Boolean {
        return player.isPlaying
    }

    /**
     * When the fragment becomes visible again, the player retries, re-preparing after a playback
     * error.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isHidden) {
            player.retry()
        }
    }

    /**
     * Photo filters do not apply to this screen.
     */
    override fun onFilterSelected(photoFilter: PhotoFilter?) {
    }

    override fun reloadData() {
    }
}
