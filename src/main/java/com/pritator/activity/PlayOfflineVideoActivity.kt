/*
 * Plays a downloaded video. onCreate reads the video URL from the intent extras and gets the app's
 * data source factory. If the URL is non-empty, it builds an ExoPlayer attached to playerView and
 * prepares it with a progressive source made from the stored download request for that URI. The
 * lifecycle callbacks switch playWhenReady on resume and pause and release the player on destroy.
 * The play-state listener shows the transparent overlay whenever playback is not running.
 */
package com.pritator.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pritator.AkaApp
import com.pritator.R
import com.pritator.bubblepicker.keepScreenOn
import com.pritator.util.Constants
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import kotlinx.android.synthetic.main.fragment_play_offline_video.*

class PlayOfflineVideoActivity : AppCompatActivity(), Player.EventListener {


    // This stays empty when the extra is missing; no player is then created and playerView has
    // nothing attached.
    private var videoUrl: String? = ""
    private var player: SimpleExoPlayer? = null
    private var dataSourceFactory: DataSource.Factory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepScreenOn(this)
        setContentView(R.layout.fragment_play_offline_video)
        val bundle = intent.extras

        if (bundle != null) {
            if (bundle.get(Constants.KEY_VIDEO_URL) != null)
                videoUrl = bundle.getString(Constants.KEY_VIDEO_URL)

        }

        // This must be assigned before initializePlayer, which uses it with a non-null assertion
        // to build the media source.
        dataSourceFactory = AkaApp.getInstance().buildDataSourceFactory()

        if (!videoUrl.isNullOrEmpty()) {
            val uri = Uri.parse(videoUrl)
            initializePlayer(uri)
        }
    }

    private fun initializePlayer(uri: Uri) {
        // The player is built only once; later calls reuse it and only prepare the new source.
        if (player == null) {
            player = SimpleExoPlayer.Builder(/* context= */ this, DefaultRenderersFactory(this))
                .setTrackSelector(DefaultTrackSelector(this))
                .build()
            player?.addListener(this)
            // Playback starts on its own as soon as preparation finishes.
            player?.playWhenReady = true
            playerView.player = player

        }

        // The media source comes from the stored download request for this URI: a progressive
        // source built with the app's data source factory.
        val mediaSource = AkaApp.getInstance().downloadTracker.getDownloadRequest(uri)
            ?.let { ProgressiveMediaSource.Factory(dataSourceFactory!!).createMediaSource(it.toMediaItem()) }

        /* Prepare exo player using the media source. */
        player!!.prepare(mediaSource!!)

    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onPause() {
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onDestroy() {
        player?.release()
        // Clearing the reference turns the null-safe calls in onResume and onPause into no-ops
        // after release.
        player = null
        super.onDestroy()
    }

    // isPlaying is false while paused, buffering or ended, so the overlay covers the video in all
    // of those states.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying) {
            viewTransparent.visibility = View.VISIBLE
        } else {
            viewTransparent.visibility = View.GONE
        }
    }
}
