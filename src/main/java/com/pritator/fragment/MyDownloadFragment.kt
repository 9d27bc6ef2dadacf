/*
 * Lists the signed-in user's downloaded videos and lets them play or delete each one. On setup a
 * background task reads the stored records for the current user id. It keeps only the records
 * whose URL matches a download the app's DownloadTracker still knows, and puts them into a list
 * that the adapter shares. Deleting a video removes it from the database, the tracker and the list
 * together; an empty list switches to the no-data view. When videos are found, an
 * UpdateDownloadEvent is posted on EventBus.
 */
package com.pritator.fragment

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritator.AkaApp
import com.pritator.R
import com.pritator.activity.PlayVideoActivity
import com.pritator.adapter.MyDownloadAdapter
import com.pritator.downloadservice.DownloadTracker
import com.pritator.downloadservice.DownloadVideo
import com.pritator.downloadservice.DownloadVideoDao
import com.pritator.downloadservice.DownloadVideoDatabase
import com.pritator.util.Constants
import com.pritator.util.Preference
import com.pritator.util.UpdateDownloadEvent

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

class MyDownloadFragment : BaseFragment() {
    override fun defineLayoutResource(): Int {
        return R.layout.fragment_my_downloads
    }

    private var downloadTracker: DownloadTracker? = null
    /**
     * This same list object is passed to MyDownloadAdapter, so adding or removing items here and
     * then notifying the adapter is what updates the rows on screen.
     */
    private var downloadVideoList = ArrayList<DownloadVideo>()
    private lateinit var downloadVideoDao: DownloadVideoDao
    private var downloadVideoAdapter: MyDownloadAdapter? = null
    private var onDownloadUpdateCountListener: OnDownloadUpdateCountListener? = null
    /**
     * The tracker and DAO must be assigned before the task starts, because doInBackground reads
     * downloadVideoDao. setUpRecycleView runs later in this method, but the task's onPostExecute
     * is posted to the main thread and can only run after this method returns, so the adapter
     * exists by then.
     */
    override fun initializeComponent(view: View) {
        downloadTracker = AkaApp.getInstance().downloadTracker
        downloadVideoDao = DownloadVideoDatabase.getDatabase(AkaApp.getInstance()).downloadVideoDao()
        AsyncGetVideoList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        setTitle(getString(R.string.my_downloads))
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(resources.getColor(R.color.colorFontDark))
        setUpRecycleView()
        // The edit button only switches the adapter into showing delete icons; it has no toggle
        // back here.
        requireView().findViewById<ImageButton>(R.id.ivEdit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                downloadVideoAdapter?.showDeleteIcon(true)
            }
        })
    }

    private fun setUpRecycleView() {
        val rvItems = requireView().findViewById<RecyclerView>(R.id.rvItems)
        rvItems.layoutManager = LinearLayoutManager(rvItems.context, LinearLayoutManager.VERTICAL, false)
        downloadVideoAdapter = MyDownloadAdapter(downloadVideoList, object : MyDownloadAdapter.OnRowClickListener {
            override fun selectPos(item: DownloadVideo, position: Int) {
                // Playback passes the stored URL and description, plus a flag telling
                // PlayVideoActivity the video comes from downloads.
                val intent = Intent(activity, PlayVideoActivity::class.java)
                intent.putExtra(Constants.KEY_VIDEO_URL, item.videoUrl)
                intent.putExtra(Constants.CATEGORY_TITLE, item.description)
                intent.putExtra(Constants.IS_COME_FROM_MY_DOWNLOAD, true)
                startActivity(intent)
            }

            override fun deletePos(item: DownloadVideo, position: Int) {
                deleteVideo(item, position)
            }
        })
        rvItems.adapter = downloadVideoAdapter
    }

    /**
     * Hides the list and the edit button and shows the empty-state layout; used both after loading
     * and after the last delete.
     */
    fun setNoDataView() {
        requireView().findViewById<RecyclerView>(R.id.rvItems).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.viewNoData).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.ivEdit).visibility = View.GONE
    }

    private fun deleteVideo(item: DownloadVideo, position: Int) {
        activity?.let {
            var builder: AlertDialog.Builder = AlertDialog.Builder(it)
            builder.setTitle(getString(R.string.aka_app))
                    .setMessage(getString(R.string.alert_are_you_sure_want_to_delete_video))
            builder.setPositiveButton(getString(R.string.yes)) { dialog, which ->
                dialog.dismiss()
                // The database delete runs off the main thread, while the tracker, the list and
                // the adapter are updated right away. The row therefore disappears without waiting
                // for the delete to finish.
                AsyncTask.execute {
                    downloadVideoDao.deleteDownloadVideo(item)
                }
                downloadTracker?.removeDownload(Uri.parse(item.videoUrl))
                // The item is removed by equality, while the adapter is notified at the position
                // it reported. For example, deleting the row at position 2 removes that record and
                // animates row 2 away.
                downloadVideoList.remove(item)
                downloadVideoAdapter?.notifyItemRemoved(position)
                if (downloadVideoList.isEmpty()) {
                    setNoDataView()
                }
            }
            builder.setNegativeButton(getString(R.string.no)) { dialog, which ->
                dialog.dismiss()
            }

            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()

        }
    }

    override fun reloadData() {
    }

    /**
     * Loads the download records in the background and builds the visible list on the main thread.
     */
    inner class AsyncGetVideoList : AsyncTask<Void, Void, List<DownloadVideo>?>() {
        override fun doInBackground(vararg p0: Void?): List<DownloadVideo>? {
            try {
                // The user id defaults to 0 when none is stored. Any exception is printed and
                // turned into a null result, and a null result leaves the list empty.
                return downloadVideoDao.getAllDownload(Preference.getInstance()[Preference.PREFERENCE_USER_ID, 0])
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: List<DownloadVideo>?) {
            super.onPostExecute(result)
            // A list that arrives after the screen closed is dropped.
            if (view == null) return
            result?.let {
                if (downloadTracker?.downloads?.size!! > 0) {
                    if (result.isNotEmpty()) {
                        // The outer loop follows the tracker's downloads, so rows come out in the
                        // tracker's order. For each tracked URI only the first record with an
                        // equal parsed URL is added. Records with no tracked download are skipped,
                        // and duplicate records for one URL appear once.
                        for (download in downloadTracker?.downloads!!) {
                            loop@ for (downloadVideo in it) {
                                if (Uri.parse(downloadVideo.videoUrl) == download) {
                                    downloadVideoList.add(downloadVideo)
                                    break@loop
                                }
                            }
                        }
                        downloadVideoAdapter?.notifyDataSetChanged()
                        // This flag is set whenever both the tracker and the query returned
                        // something, even if no record matched.
                        Preference.getInstance().setViewDownLoad(true)
                    }
                }
            }
            // This check also covers a null result and an empty tracker, which both fall through
            // to the no-data view.
            if (downloadVideoList.isEmpty()) {
                setNoDataView()
            } else {
                requireView().findViewById<ImageButton>(R.id.ivEdit).visibility = View.VISIBLE
                //Send event to update downloads count
                EventBus.getDefault().post(UpdateDownloadEvent(true))

            }

        }
    }

    /**
     * Callback that a holder can set through setUpdateDownloadCount; the setter replaces any
     * listener set before.
     */
    interface OnDownloadUpdateCountListener {
        fun updateCount()
    }

    fun setUpdateDownloadCount(onDownloadUpdateCountListeners: OnDownloadUpdateCountListener) {
        this.onDownloadUpdateCountListener = onDownloadUpdateCountListeners
    }

}
