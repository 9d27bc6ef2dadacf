package com.pritator.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.pritator.R

/**
 * Network checks run before every server call.
 */
object NetworkUtils {

    /**
     * True when a network is connected. Offline, with [showDialog] set, the "no network" alert is
     * shown on the activity given as [context] (a snackbar through AlertManager). Callers pass
     * [isSHowConnectedMessage] and [showNoInternetDialog] with the same value as [showDialog]
     * (all true, or all false for a silent check); they add nothing of their own here.
     */
    fun isOnline(
        context: Context?,
        showDialog: Boolean,
        isSHowConnectedMessage: Boolean,
        showNoInternetDialog: Boolean
    ): Boolean {
        val isOnline = isNetworkAvailable(context)
        if (!isOnline && showDialog && context is Activity) {
            AlertManager.showSnackBar(context, true, context.getString(R.string.alert_some_error))
        }
        return isOnline
    }

    /**
     * True when the active network is connected. A null context counts as offline.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
