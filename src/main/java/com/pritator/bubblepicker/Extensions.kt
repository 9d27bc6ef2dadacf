package com.pritator.bubblepicker

import android.app.Activity
import android.view.WindowManager
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

/**
 * A count in short form: 999, 1.5K, 12.3K, 2M.
 */
fun Int.getViewsFormat(): String {
    if (this < 1000) {
        return toString()
    }
    val group = (log10(toDouble()) / 3).toInt()
    return DecimalFormat("#.#").format(this / 1000.0.pow(group)) + "KMB"[group - 1]
}

/**
 * A size in bytes in short form: 512 B, 1.5 KB, 12.3 MB.
 */
fun convertVideoSize(size: Long): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val group = (log10(size.toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(size / 1024.0.pow(group)) + " " + units[group]
}

/**
 * Keeps the screen on while [activity]'s window is shown.
 */
fun keepScreenOn(activity: Activity) {
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
