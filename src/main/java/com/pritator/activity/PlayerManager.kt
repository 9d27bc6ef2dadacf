/*
 * Plays media items one after another in a local PlayerView and reports playback events to a
 * Listener. One SimpleExoPlayer is fed from one ConcatenatingMediaSource: addItem appends to it
 * and prepares the player on the first item. The player's callbacks feed the Listener with the
 * pause state, the current queue index and unsupported track types. Construct it, add items, then
 * call release once; the player cannot be used afterwards.
 */
package com.pritator.activity

import android.content.Context
import android.view.KeyEvent
import android.view.View
import com.pritator.AkaApp
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem as ExoMediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.cast.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.cast.framework.CastContext

/**
 * Plays a queue of media items in the local PlayerView through ExoPlayer. There is never a cast
 * session (CastContext has no cast device here), so playback stays local and the cast control
 * view stays hidden.
 */
class PlayerManager(
    private val listener: Listener,
    private val localPlayerView: PlayerView,
    castControlView: PlayerControlView,
    private val context: Context,
    castContext: CastContext
) : Player.EventListener {

    interface Listener {
        /**
         * previousIndex or newIndex is C.INDEX_UNSET when there was or is no current item.
         */
        fun onQueuePositionChanged(previousIndex: Int, newIndex: Int)
        /**
         * trackType is C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO.
         */
        fun onUnsupportedTrack(trackType: Int)
        /**
         * True when playback is paused, i.e. playWhenReady is false.
         */
        fun onVideoPause(isVideoPause: Boolean)
    }

    /**
     * Kept as a field so onTracksChanged can read its mapped track info.
     */
    private val trackSelector = DefaultTrackSelector(context)
    val exoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
    private val concatenatingMediaSource = ConcatenatingMediaSource()
    /**
     * Starts unset, so the first item to appear is reported as a change from C.INDEX_UNSET to 0.
     */
    private var currentItemIndex = C.INDEX_UNSET
    /**
     * Remembers the last track groups so the same tracks are checked only once.
     */
    private var lastSeenTrackGroupArray: TrackGroupArray? = null

    /** Setting it seeks the current item to that position in milliseconds. */
    var updatePlaybackPosition: Long = 0
        set(value) {
            field = value
            // Seeks within the current item, not across the queue.
            exoPlayer.seekTo(value)
        }

    init {
        exoPlayer.addListener(this)
        localPlayerView.player = exoPlayer
        castControlView.visibility = View.GONE
    }

    /**
     * Queues the item; the first one starts playing. Downloaded items are read from the download
     * cache.
     */
    fun addItem(item: MediaItem, isFromDownload: Boolean) {
        concatenatingMediaSource.addMediaSource(buildMediaSource(item, isFromDownload))
        // Only the first item attaches and prepares the player; later items join the source that
        // is already playing, so adding a third item does not restart the first.
        if (concatenatingMediaSource.size == 1) {
            exoPlayer.setMediaSource(concatenatingMediaSource)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    fun resumePlayer() {
        exoPlayer.playWhenReady = true
    }

    fun pausePlayer() {
        exoPlayer.playWhenReady = false
    }

    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Forwards the key to the PlayerView's controls; returns true when the view handled it.
        return localPlayerView.dispatchKeyEvent(event)
    }

    fun release() {
        concatenatingMediaSource.clear()
        // The listener is removed before release so this object gets no more player events, and
        // the view then drops the released player.
        exoPlayer.removeListener(this)
        exoPlayer.release()
        localPlayerView.player = null
    }

    private fun buildMediaSource(item: MediaItem, isFromDownload: Boolean): MediaSource {
        // Downloaded items are read through AkaApp's data source factory, others through
        // DefaultDataSourceFactory.
        val dataSourceFactory =
            if (isFromDownload) AkaApp.getInstance().buildDataSourceFactory() else DefaultDataSourceFactory(context)
        // Progressive sources play single media files, not adaptive streams.
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(ExoMediaItem.fromUri(item.uri))
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        listener.onVideoPause(!playWhenReady)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // Moving to the next item in the queue, or seeking into another one, changes the window
        // index.
        updateCurrentItemIndex()
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Adding or removing items changes the timeline and can change the index; the first add
        // moves it from unset to 0.
        updateCurrentItemIndex()
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        if (trackGroups == lastSeenTrackGroupArray) {
            return
        }
        lastSeenTrackGroupArray = trackGroups
        // Null until the track selector has mapped the tracks.
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return
        for (trackType in intArrayOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)) {
            // Reported only when renderers exist for the type but none can play its tracks; video
            // and audio may both be reported.
            if (mappedTrackInfo.getTypeSupport(trackType) ==
                MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
            ) {
                listener.onUnsupportedTrack(trackType)
            }
        }
    }

    private fun updateCurrentItemIndex() {
        // An empty timeline, as after the source is cleared, means there is no current item.
        val newIndex = if (exoPlayer.currentTimeline.isEmpty) C.INDEX_UNSET else exoPlayer.currentWindowIndex
        // Only real changes reach the listener.
        if (newIndex != currentItemIndex) {
            val previousIndex = currentItemIndex
            currentItemIndex = newIndex
            listener.onQueuePositionChanged(previousIndex, newIndex)
        }
    }
}
