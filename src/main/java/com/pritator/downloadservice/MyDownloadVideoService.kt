/*
 * Runs ExoPlayer downloads as a foreground service, taking the shared DownloadManager and
 * notification helper from AkaApp instead of creating its own. The base DownloadService shows
 * progress through getForegroundNotification. An inner listener reacts to each download change: on
 * completion it posts a DownloadCompleteEvent and shows a tappable notification, and on failure it
 * shows a failure notification, both under an ID one above the foreground one. The listener also
 * records the last changed request ID in downloadRequestID. onStartCommand reads that ID to remove
 * the download when the service is started with EXTRA_STARTED_FROM_NOTIFICATION.
 */
package com.pritator.downloadservice

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.pritator.AkaApp
import com.pritator.DownloadExoPlayerNotificationUtil
import com.pritator.R
import com.pritator.activity.HomeActivity
import com.pritator.util.Constants
import com.pritator.util.DownloadCompleteEvent
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util

import org.greenrobot.eventbus.EventBus

/**
 * The arguments are the foreground notification ID 1, the default update interval, the app's
 * channel ID and name, and 0 as the channel description resource.
 */
class MyDownloadVideoService() : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    AkaApp.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
    R.string.exo_download_notification_channel_name,
    0
) {
    /**
     * Written by the listener on every change in any state, and read by onStartCommand. It is null
     * until the first change, and it holds only the most recent request, not every active one.
     */
    private var downloadRequestID: String? = null

    override fun getDownloadManager(): DownloadManager {
        // Registers a TerminalStateNotificationHelper on the shared manager held by AkaApp. The
        // base service asks for the manager once, so the listener is added once.
        val downloadManager = (application as AkaApp).downloadManager
        val notificationHelper = (application as AkaApp).customDownloadNotificationHelper
        // The listener posts under ID 1 + 1 = 2, so completed and failed notifications never
        // replace the foreground progress notification that uses ID 1.
        downloadManager.addListener(
            TerminalStateNotificationHelper(
                this,
                notificationHelper,
                FOREGROUND_NOTIFICATION_ID + 1
            )
        )
        return downloadManager
    }

    override fun getScheduler(): PlatformScheduler? {
        // PlatformScheduler relies on JobScheduler, which exists from API 21. Returning null
        // leaves the service without a scheduler to restart it for download requirements.
        return if (Util.SDK_INT >= 21
        ) PlatformScheduler(
            this,
            JOB_ID
        ) else null
    }


    /**
     * The base service calls this with the current downloads. The message and content intent are
     * null, so the notification shows only the helper's progress view.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>): Notification {
        return (application as AkaApp).customDownloadNotificationHelper
            .buildProgressNotification(
                R.drawable.ic_download, null, null,
                downloads
            )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // super runs first so the base service handles its own download actions. Its return value
        // is discarded, and START_STICKY is always returned.
        super.onStartCommand(intent, flags, startId)
        // A sticky restart delivers a null intent
        val startedFromNotification = intent?.getBooleanExtra(
            "EXTRA_STARTED_FROM_NOTIFICATION",
            false
        ) ?: false
        val downloadManager: DownloadManager = (application as AkaApp).downloadManager
        if (startedFromNotification) {
            // Only the last recorded request is removed. If no change has been seen yet, nothing
            // is removed, but the service still stops.
            downloadRequestID?.let {
                downloadManager.removeDownload(it)
            }
            stopSelf()
        }
        return START_STICKY
    }

    private inner class TerminalStateNotificationHelper(
        context: Context,
        private val notificationHelper: DownloadExoPlayerNotificationUtil,
        firstNotificationId: Int,
    ) :
        DownloadManager.Listener {
        private val context: Context
        var notification: Notification? = null
        /**
         * Never advanced after init, so every completed or failed notification reuses ID 2 and
         * replaces the previous one.
         */
        private var nextNotificationId: Int

        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // Recorded before the state check, so even queued or downloading changes overwrite the
            // ID.
            downloadRequestID = download.request.id
            if (download.state == Download.STATE_COMPLETED) {
                val intent = Intent(context, HomeActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and delivers
                // this intent to it, instead of stacking a new copy.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra(Constants.NOTIFICATION_DOWNLOAD, true)
                // With request code 0 and FLAG_UPDATE_CURRENT, each completion reuses one
                // PendingIntent and only refreshes its extras.
                val pendingIntent =
                    PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                EventBus.getDefault()
                    .post(DownloadCompleteEvent(isDownloadComplete = true))
                // The request's custom data bytes are decoded as UTF-8 and shown as the
                // notification text.
                notification =
                    notificationHelper.buildDownloadCompletedNotification(
                        R.drawable.ic_download_done,
                        pendingIntent,
                        Util.fromUtf8Bytes(download.request.data)
                    )
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                    notificationHelper.buildDownloadFailedNotification(
                        R.drawable.ic_download_done, null,
                        Util.fromUtf8Bytes(download.request.data)
                    )
            } else if (download.state == Download.STATE_DOWNLOADING) {
                // Downloading and all other non-terminal states return here without posting any
                // notification.
                Log.e("data", "" + download.request.id)
                return
            } else {
                return
            }
            // The assignment replaces any existing flags with auto-cancel only, so a tap dismisses
            // the notification.
            notification?.flags = Notification.FLAG_AUTO_CANCEL
            NotificationUtil.setNotification(
                context,
                nextNotificationId,
                notification
            )
        }

        init {
            // The application context is stored so the listener does not hold on to the service
            // instance.
            this.context = context.applicationContext
            nextNotificationId = firstNotificationId
        }
    }

    companion object {
        private const val JOB_ID = 1
        private const val FOREGROUND_NOTIFICATION_ID = 1
    }
}
