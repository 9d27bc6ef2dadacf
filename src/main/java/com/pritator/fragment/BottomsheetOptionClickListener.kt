package com.pritator.fragment

import android.net.Uri
import android.os.AsyncTask
import android.view.View

/**
 * Bottomsheet click listener that removes the download of a post or advertisement video
 */
internal class BottomsheetOptionClickListener(private val fragment: HomeFragment, private val isAdvertisement: Boolean, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The dialog closes before the removal starts.
        fragment.cancelDialog()
        // The database delete runs off the main thread; removeDownload below does not wait for it.
        AsyncTask.execute {
            // delete the video's entry from the download database
            if (fragment.downloadVideoDao != null)
                // isAdvertisement selects advertiseData or postData; the same img_url is used as
                // both the database key and the download Uri.
                fragment.downloadVideoDao!!.deleteDownloadVideo(if (isAdvertisement) fragment.postCombineModels!![position].advertiseData!!.img_url else fragment.postCombineModels!![position].postData!!.img_url)
        }
        // this always use to remove video from download
        fragment.downloadTracker?.removeDownload(Uri.parse(if (isAdvertisement) fragment.postCombineModels!![position].advertiseData!!.img_url else fragment.postCombineModels!![position].postData!!.img_url))
    }
}
