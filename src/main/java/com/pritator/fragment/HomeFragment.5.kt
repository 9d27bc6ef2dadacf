package com.pritator.fragment

import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.pritator.AkaApp
import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.downloadservice.DownloadTracker
import com.pritator.downloadservice.DownloadVideo
import com.pritator.downloadservice.DownloadVideoDao
import com.pritator.downloadservice.DownloadVideoDatabase
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Preference
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.ArrayList

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick, ProfileSettingFragment.OnProfileAvtarEdit, CelebListHorizontalFragment.OnFollowUnFollowCelebs,
    OnFollowUnFollowCelebs, CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken, loadMorePosts, MyDownloadFragment.OnDownloadUpdateCountListener {

    var postCombineModels : ArrayList<HomePostAdvertisementModel>? = null
    private var downloads = ArrayList<Download>()
    private var downloadsAds = ArrayList<Download>()
    var downloadTracker : DownloadTracker? = null
    /**
     * The DAO is obtained through the application instance when the fragment is constructed, not
     * when its view is created.
     */
    var downloadVideoDao : DownloadVideoDao ? = DownloadVideoDatabase.getDatabase(AkaApp.instance).downloadVideoDao()



    private lateinit var sheetView: View
    private var userId: Int? = 0
    private var dialog : BottomSheetDialog ? = null

    private fun openBottomsheetDialog(position: Int)
    {
        sheetView = View.inflate(activity ,R.layout.dialog_home_action ,null)

        val isAdvertisement = postCombineModels!![position].is_advertisement()
        // Advertisements never offer delete or a commenting toggle, whoever is viewing.
        if(isAdvertisement == true)
        {
            postCombineModels!![position].advertiseData!!.comment_enable

            sheetView.findViewById<LinearLayout>(R.id.llTurnOffCommenting).visibility = View.GONE
            sheetView.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.GONE
            sheetView.findViewById<LinearLayout>(R.id.llReportFeed).visibility = View.VISIBLE

            if(postCombineModels!![position].advertiseData!!.post_type == "Video")
            {
                manageDownloadVisibility(position, isAdvertisement)
            }

        }
        else if(isAdvertisement == false)
        {
            val commentEnable = postCombineModels!![position].postData!!.comment_enable

            // Only the post's owner may toggle commenting or delete. Everyone else, including a
            // null userId, gets only the report option.
            if(userId == null || userId != postCombineModels!![position].postData!!.user_id)
            {
                sheetView.findViewById<LinearLayout>(R.id.llTurnOffCommenting).visibility = View.GONE
                sheetView.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.GONE
                sheetView.findViewById<LinearLayout>(R.id.llReportFeed).visibility = View.VISIBLE
            }
            else
            {
                sheetView.findViewById<LinearLayout>(R.id.llTurnOffCommenting).visibility = View.VISIBLE
                sheetView.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.VISIBLE
                sheetView.findViewById<LinearLayout>(R.id.llReportFeed).visibility = View.GONE
                if(commentEnable == 1)
                {
                    sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).setText(getString(R.string.turn_off_commenting))
                }
                else
                {
                    sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).setText(getString(R.string.turn_on_commenting))
                }
            }

            // The download rows are only adjusted for video posts. Other posts keep the layout's
            // default visibility.
            if(postCombineModels!![position].postData!!.post_type == "Video")
            {
                manageDownloadVisibility(position, isAdvertisement)
            }
        }

        // A new dialog is built on every call and kept in the field, so cancelDialog closes the
        // one currently shown.
        dialog = BottomSheetDialog(activity!!)
        dialog!!.setContentView(sheetView)
        dialog!!.show()

        // Each action closes the sheet before doing its work.
        sheetView.findViewById<TextView>(R.id.tvCpoyLink).setOnClickListener {
            cancelDialog()
            copyDeepLink(isAdvertisement, position)
        }

        sheetView.findViewById<TextView>(R.id.tvReportFeed).setOnClickListener {
            cancelDialog()
            openReportBottomsheetDialog(position)
        }

        sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).setOnClickListener {
            cancelDialog()
            // The handler receives the label text, which was set just above to the turn-off or
            // turn-on string. The label therefore carries which way to toggle.
            performTurnOnOffcommentingPost(sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).text.toString() ,position)
        }

        sheetView.findViewById<TextView>(R.id.tvDeletePost).setOnClickListener {
            cancelDialog()
            performDeletePost(position)
        }

        sheetView.findViewById<TextView>(R.id.tvDownload).setOnClickListener {
            cancelDialog()
            downloadVideo(isAdvertisement, position)
        }

        sheetView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            cancelDialog()
        }

        // The tracker entry is removed before the list entry at the same index. Then the rows are
        // recomputed, so the sheet reflects the tracker's new state.
        sheetView.findViewById<TextView>(R.id.tvCancelDownload).setOnClickListener {
            if(isAdvertisement)
            {
                downloadTracker!!.removeDownload(downloadsAds.get(position).request.uri)
                downloadsAds.removeAt(position)
            }
            else
            {
                downloadTracker!!.removeDownload(downloads.get(position).request.uri)
                downloads.removeAt(position)
            }
            cancelDialog()
            manageDownloadVisibility(position, isAdvertisement)
        }
    }

    private fun manageDownloadVisibility(position: Int, isAdvertisement :Boolean)
    {
        // Both download rows are keyed on Uri.parse(img_url), the same URI downloadVideo hands to
        // toggleDownload, so the lookups match the stored download. The row shows only while that
        // URI is not yet downloaded.
        sheetView.findViewById<LinearLayout>(R.id.llDownload).visibility = if(!downloadTracker?.isDownloaded(Uri.parse(if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url))!!) View.VISIBLE else View.GONE
        // This runs after the line above and overrides it: while a download is in progress, the
        // cancel row replaces the download row.
        if(downloadTracker?.isDownloadedStateDownloading(Uri.parse(if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url))!!)
        {
            sheetView.findViewById<LinearLayout>(R.id.llCancelDownload).visibility = View.VISIBLE
            sheetView.findViewById<LinearLayout>(R.id.llDownload).visibility = View.GONE
        }
        else
        {
            sheetView.findViewById<LinearLayout>(R.id.llCancelDownload).visibility = View.GONE
        }
    }

    private fun downloadVideo(isAdvertisement :Boolean, position: Int)
    {
        val video_url = if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url
        if(downloadTracker != null)
        {
            downloadTracker!!.toggleDownload(fragmentManager, if (isAdvertisement) postCombineModels!![position].advertiseData!!.description else postCombineModels!![position].postData!!.description, Uri.parse(video_url), "mp4", DefaultRenderersFactory(activity!!))
        }

        // This record is written whether or not a tracker was present to start the download.
        var downloadVideoModel = DownloadVideo()
        // The row is tagged with the id stored under USER_ID, which is 0 when none is stored.
        downloadVideoModel.usetID = (Preference.instance.get("USER_ID", 0))
        downloadVideoModel.videoUrl = if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url
        downloadVideoModel.description = if (isAdvertisement) postCombineModels!![position].advertiseData!!.description else postCombineModels!![position].postData!!.description
        downloadVideoModel.videoThumb = if (isAdvertisement) postCombineModels!![position].advertiseData!!.video_prev_img_url else postCombineModels!![position].postData!!.video_prev_img_url
        // The Room insert runs on a background thread, because Room rejects database queries on
        // the main thread by default.
        AsyncTask.execute {
            downloadVideoDao?.insertDownloadVideoData(downloadVideoModel) }
    }

}
