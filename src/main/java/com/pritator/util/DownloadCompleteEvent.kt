/*
 * Immutable data-class event carrying one flag for whether a download completed.
 */
package com.pritator.util

data class DownloadCompleteEvent(val isDownloadComplete:Boolean)
