/*
 * Turns the state of the ExoPlayer downloads into notifications on one channel. Every notification
 * starts from newBuilder, which sets the icon, the tap intent and the optional text.
 * buildProgressNotification then adds an ongoing title, a progress bar and a Cancel action. The
 * completed and failed builders share buildEndStateNotification and differ only in the title
 * string, and each call builds a fresh notification from what it is given.
 */
package com.pritator

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.pritator.downloadservice.MyDownloadVideoService
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download

/**
 * Builds the download notifications on [channelId]: the ongoing progress of the running
 * downloads (with a Cancel action that tells MyDownloadVideoService to stop), and one when a
 * download completes or fails. [message] is the text under the title, e.g. the video's
 * description.
 */
class DownloadExoPlayerNotificationUtil(context: Context, private val channelId: String) {

    /**
     * Holding the application context means no Activity or service passed in is kept by this
     * object.
     */
    private val context: Context = context.applicationContext

    fun buildProgressNotification(
        @DrawableRes smallIcon: Int,
        contentIntent: PendingIntent?,
        message: String?,
        downloads: List<Download>
    ): Notification {
        // Only downloads that are downloading or restarting are counted below; removing ones only
        // set haveRemoveTasks, and queued, stopped, completed or failed ones are skipped.
        var totalPercentage = 0f
        var downloadTaskCount = 0
        var allPercentagesUnknown = true
        var haveDownloadedBytes = false
        var haveRemoveTasks = false
        for (download in downloads) {
            if (download.state == Download.STATE_REMOVING) {
                haveRemoveTasks = true
                continue
            }
            if (download.state != Download.STATE_RESTARTING && download.state != Download.STATE_DOWNLOADING) {
                continue
            }
            val percentage = download.percentDownloaded
            // C.PERCENTAGE_UNSET marks a download whose total size is not yet known; it adds
            // nothing to the sum but is still counted in downloadTaskCount.
            if (percentage != C.PERCENTAGE_UNSET.toFloat()) {
                allPercentagesUnknown = false
                totalPercentage += percentage
            }
            haveDownloadedBytes = haveDownloadedBytes || download.bytesDownloaded > 0
            downloadTaskCount++
        }
        val builder = newBuilder(smallIcon, contentIntent, message)
            .setOngoing(true)
            .setShowWhen(false)
        // Downloads take priority over removals; with neither, the notification keeps only the
        // base fields, with no title or progress bar.
        when {
            downloadTaskCount > 0 -> {
                // The bar shows the mean percentage, e.g. 40 and 60 give 50; it is indeterminate
                // only when no percentage is known yet some bytes have arrived.
                builder.setContentTitle(context.getString(R.string.exo_download_downloading))
                    .setProgress(
                        100,
                        (totalPercentage / downloadTaskCount).toInt(),
                        allPercentagesUnknown && haveDownloadedBytes
                    )
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
                // notification is rebuilt.
                val cancelIntent = Intent(context, MyDownloadVideoService::class.java)
                    .putExtra("EXTRA_STARTED_FROM_NOTIFICATION", true)
                builder.addAction(
                    R.drawable.ic_close,
                    context.getString(R.string.cancel),
                    PendingIntent.getService(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                )
            }
            // Removals have no measurable progress, so the bar is indeterminate.
            haveRemoveTasks -> builder.setContentTitle(context.getString(R.string.exo_download_removing))
                .setProgress(100, 0, true)
        }
        return builder.build()
    }

    fun buildDownloadCompletedNotification(
        @DrawableRes smallIcon: Int,
        contentIntent: PendingIntent?,
        message: String?
    ): Notification = buildEndStateNotification(smallIcon, contentIntent, message, R.string.exo_download_completed)

    fun buildDownloadFailedNotification(
        @DrawableRes smallIcon: Int,
        contentIntent: PendingIntent?,
        message: String?
    ): Notification = buildEndStateNotification(smallIcon, contentIntent, message, R.string.exo_download_failed)

    private fun buildEndStateNotification(
        @DrawableRes smallIcon: Int,
        contentIntent: PendingIntent?,
        message: String?,
        @StringRes titleStringId: Int
    ): Notification {
        // End states are not ongoing, so the user can dismiss them, and they show their time.
        return newBuilder(smallIcon, contentIntent, message)
            .setContentTitle(context.getString(titleStringId))
            .setOngoing(false)
            .setShowWhen(true)
            .build()
    }

    private fun newBuilder(
        @DrawableRes smallIcon: Int,
        contentIntent: PendingIntent?,
        message: String?
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentIntent(contentIntent)
        // With a null message the notification has no text; otherwise BigTextStyle lets long text
        // expand instead of being cut to one line.
        if (message != null) {
            builder.setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }
        return builder
    }
}
