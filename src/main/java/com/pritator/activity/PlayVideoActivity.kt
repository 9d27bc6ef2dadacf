/*
 * Plays a video with Cast support and a top-edge swipe-back layout. onCreate gets the shared
 * CastContext and reads the URL, title, start position and download flag from the intent extras.
 * onResume creates a PlayerManager over the local player view and cast control view on first use
 * and queues one MP4 item; on later resumes it restarts that manager. onPause pauses the manager,
 * and onDestroy releases it. On back, the current position is posted on EventBus unless the video
 * was opened from the downloads screen. The PlayerManager pause callback shows the title and
 * overlay.
 */
package com.pritator.activity

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import com.pritator.R
import com.pritator.bubblepicker.keepScreenOn
import com.pritator.swipeBack.SwipeBackActivity
import com.pritator.swipeBack.SwipeBackLayout
import com.pritator.util.Constants
import com.pritator.util.PlayerPosition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.dynamite.DynamiteModule
import kotlinx.android.synthetic.main.activity_play_video.*
import org.greenrobot.eventbus.EventBus

class PlayVideoActivity : SwipeBackActivity(), Player.EventListener, PlayerManager.Listener {

    /**
     * This holds a start position read as a long from the intent. It stays 0 when the extra is
     * missing and is later passed to the player manager as updatePlaybackPosition.
     */
    private var currentIndex: Long = 0
    private var videoUrl: String = ""
    private var categoryTitle: String = ""
    /**
     * When true, addItem receives this flag and onBackPressed posts no position event.
     */
    private var isComeFromMyDownloadScreen: Boolean = false



    private var playerManager: PlayerManager? = null
    private var concatenatingMediaSource: ConcatenatingMediaSource? = null
    private var playbackPosition: Long = 0
    /**
     * This stays null when Cast initialization failed with a module loading error; onResume and
     * onPause then skip all player work.
     */
    private var castContext: CastContext? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepScreenOn(this)

        try {
            castContext = CastContext.getSharedInstance(/* context= */ this)
        } catch (e: RuntimeException) {
            // The cause chain is walked so that a DynamiteModule.LoadingException nested at any
            // depth is caught; any other RuntimeException is rethrown unchanged.
            var cause = e.cause
            while (cause != null) {
                if (cause is DynamiteModule.LoadingException) {
                    /* Display an error message if the device does not support Google Play Services and cast cannot hence be initialized. */
                    setContentView(R.layout.cast_context_error)
                    // Returning here skips the normal layout and extra parsing, so tvTitle and the
                    // player views are never touched on this path.
                    return
                }
                cause = cause.cause
            }
            throw e
        }
        setContentView(R.layout.activity_play_video)
        if (intent != null && intent.extras != null) {
            if (intent.extras!!.containsKey(Constants.KEY_VIDEO_URL)) {
                // The URL is asserted non-null once its key is present. The title, position and
                // download flag are read only when the URL key exists.
                videoUrl = intent.getStringExtra(Constants.KEY_VIDEO_URL)!!
                if (intent.extras!!.containsKey(Constants.CATEGORY_TITLE)) {
                    categoryTitle = intent.getStringExtra(Constants.CATEGORY_TITLE)!!
                }
                if (intent.extras!!.containsKey(Constants.CURRENT_INDEX_POISTION)) {
                    currentIndex = intent.getLongExtra(Constants.CURRENT_INDEX_POISTION, 0)
                }
                if (intent.extras!!.containsKey(Constants.IS_COME_FROM_MY_DOWNLOAD)) {
                    isComeFromMyDownloadScreen = intent.getBooleanExtra(Constants.IS_COME_FROM_MY_DOWNLOAD, false)
                }
                Log.e("videoUrl:", "" + videoUrl + "" + categoryTitle + "currenIndex" + currentIndex)

                // The drag edge is set only when a URL extra was supplied.
                setDragEdge(SwipeBackLayout.DragEdge.TOP)
            }
        }
        tvTitle.text = categoryTitle
        /* Hand the start position to the player manager once it exists. */
        Handler().post {
            // The block runs after the current main-thread message finishes. If playerManager is
            // still null at that point, the start position is not applied.
            playerManager?.updatePlaybackPosition = currentIndex
        }

    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu, menu)
        // This binds the menu's media route item so the Cast button can pick a device.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    override fun onDestroy() {
        if (playerManager != null) {
            playerManager!!.release()
            playerManager = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        // With no CastContext the error layout is showing, so no player is built or resumed.
        if (castContext == null) {
            super.onResume()
            return
        }
        // Only the first resume creates the manager and queues the item; later resumes just
        // restart playback, so the item is never added twice.
        if (playerManager == null) {
            playerManager = PlayerManager(
                this,
                video_player_view,
                castControlView,
                /* context= */ this,
                castContext!!
            )
            /* Build the MediaItem and add it to the PlayerManager. */
            val mediaItem =
                MediaItem.Builder().setUri(videoUrl).setMimeType(MimeTypes.VIDEO_MP4).build()
            playerManager?.addItem(mediaItem, isComeFromMyDownloadScreen)
        } else {
            playerManager?.resumePlayer()
        }
        super.onResume()
    }

    override fun onPause() {
        if (castContext == null) {
            super.onPause()
            return
        }
        /* Pause playback before the application is no longer in the foreground. */
        playerManager?.pausePlayer()
        super.onPause()
    }

    override fun onBackPressed() {
        Log.e("current stop pos", "" + playerManager?.exoPlayer?.currentPosition)
        if (!isComeFromMyDownloadScreen) {
            // The posted value is null when playerManager or its exoPlayer is null.
            EventBus.getDefault().post(PlayerPosition(playerManager?.exoPlayer?.currentPosition))
        }
        super.onBackPressed()
        finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The activity's own key handling runs first. The player manager, once it exists, only
        // receives events the activity did not consume.
        return (super.dispatchKeyEvent(event) || playerManager?.dispatchKeyEvent(event) == true
                )
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)

    }


    /**
     * Queue position changes and unsupported tracks are ignored.
     */
    override fun onQueuePositionChanged(previousIndex: Int, newIndex: Int) {

    }

    override fun onUnsupportedTrack(trackType: Int) {

    }

    /**
     * true means paused. The title and the transparent overlay then become visible, and both are
     * hidden again while playing.
     */
    override fun onVideoPause(isVideoPause: Boolean) {
        Log.e("IsVideoplay", "" + isVideoPause)
        if (isVideoPause) {
            tvTitle.visibility = View.VISIBLE
        } else {
            tvTitle.visibility = View.GONE
        }

        if (!isVideoPause)
            viewTransparent.visibility = View.GONE
        else
            viewTransparent.visibility = View.VISIBLE
    }
}
