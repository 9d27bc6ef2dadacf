package com.pritator.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.customview.CircleImageView
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.like_unlike.LikeUnlikeReqModel
import com.pritator.model.like_unlike.LikeUnlikeResponse
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick, ProfileSettingFragment.OnProfileAvtarEdit,
    CelebListHorizontalFragment.OnFollowUnFollowCelebs, OnFollowUnFollowCelebs,
    CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken,
    loadMorePosts, MyDownloadFragment.OnDownloadUpdateCountListener {
    /**
     * Adapter positions from callbacks index this list directly, so its order must match what the
     * adapter shows.
     */
    internal var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null
    private var reportDialog: BottomSheetDialog? = null
    private var dialog: BottomSheetDialog? = null
    private var adapter: PostsAdapter? = null

    @SuppressLint("InflateParams")
    private fun openReportBottomsheetDialog(position: Int) {
        // Inflated with no parent because setContentView attaches the view to the sheet, which is
        // why InflateParams is suppressed.
        val reportSheetView = activity!!.layoutInflater.inflate(R.layout.dialog_report_action, null)
        reportDialog = BottomSheetDialog(activity!!)
        reportDialog!!.setContentView(reportSheetView)
        reportDialog!!.show()
        reportSheetView.findViewById<TextView>(R.id.tvReport1).setOnClickListener {
            // The sheet is closed first. The option's label is still read from the inflated view,
            // and that text is sent as the report reason.
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport1)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReport2).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport2)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReport3).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport3)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReport4).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport4)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReportCancel).setOnClickListener {
            cancelDialog()
        }

    }

    /**
     * Handles either bottom sheet. It does nothing for a sheet that was never created or is
     * already hidden.
     */
    internal fun cancelDialog() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.cancel()
            }
        }
        if (reportDialog != null) {
            if (reportDialog!!.isShowing) {
                reportDialog!!.cancel()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v("Home- permisson", "onRequestPermissionsResult")

    }

    private fun callLikeUnLikePost(likeUnlikeReqModel: LikeUnlikeReqModel) {
        WSUtils.postClient!!.likeUnlikePost(WSUtils.headers, likeUnlikeReqModel)
            .enqueue(object : Callback<LikeUnlikeResponse> {
                override fun onResponse(
                    call: Call<LikeUnlikeResponse>,
                    response: Response<LikeUnlikeResponse>
                ) {
                    // Callbacks can arrive after the fragment is detached, when activity and view
                    // are null and getString would throw, so the response is dropped instead.
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val data = response.body()!!

                        val status = data.settings.status
                        val message = data.settings.message
                        if (status == 1) {
                            // This flag is stored only when the like call succeeds with status 1.
                            Preference.getInstance().save("KEY_IS_LIKE_OR_COMMENT", true)

                        } else {
                            AlertManager.showSnackBar(activity, view, true, message)

                        }

                    } else {
                        // A 401 shows the server's status message and then logs the user out.
                        // Other errors go through the JSON error body.
                        if (response.code() == 401) {
                            AlertManager.showSnackBar(activity, view, isSuccess = true, message = response.message())
                            logout()
                        } else {
                            handleLikeUnlikeErrorBody(response, activity!!, view!!)
                        }
                    }
                }

                override fun onFailure(call: Call<LikeUnlikeResponse>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(activity, view, isSuccess = true, message = getString(R.string.alert_some_error))
                }
            })
    }

    fun handleLikeUnlikeErrorBody(response: Response<LikeUnlikeResponse>, activity: Activity, view: View) {
        try {
            // The error body can be read only once. A missing "settings" object makes
            // optJSONObject return null, and the NPE that follows lands in the catch, which shows
            // the exception message instead.
            val errorBody = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(activity, view, isSuccess = true, message = errorBody.optJSONObject("settings").optString("message"))
            Log.e(TAG, errorBody.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, isSuccess = true, message = e.message)
        }
    }

    private fun callFollowUnfollowCelebs(followUnfollowReqModel: FollowUnfollowReqModel, position: Int) {
        WSUtils.client!!.follwUnfollowCelebs(WSUtils.headers, followUnfollowReqModel).enqueue(object : Callback<SuccessModel> {
            override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {
                // Callbacks can arrive after the fragment is detached, when activity, view and
                // getString are unusable, so the response is dropped instead.
                if (!isAdded) return
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val data = response.body()!!

                    val status = data.settings.status
                    val message = data.settings.message
                    if (status == 1) {
                        // The follow flag is flipped locally only after the server reports status
                        // 1. The same position indexes both postCombineModels and the adapter, so
                        // the two must stay aligned.
                        postCombineModels!![position].postData!!.user.set_following(!postCombineModels!![position].postData!!.user.is_following())
                        adapter!!.notifyItemChanged(position)
                        // The row is redrawn right away from the flipped flag, and then the data
                        // is reloaded.
                        reloadData()
                    } else {
                        AlertManager.showSnackBar(activity, view, isSuccess = true, message = message)
                    }
                } else {
                    // A 401 logs the user out after the snackbar. Any other error is shown from
                    // the parsed error body.
                    if (response.code() == 401) {
                        AlertManager.showSnackBar(activity, view, isSuccess = true, message = response.message())
                        logout()
                    } else {
                        handleErrorBody(response, activity!!, view!!)
                    }
                }
            }

            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) return
                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, isSuccess = true, message = getString(R.string.alert_some_error))
            }
        })
    }

    override fun onProfileAvtarEdit(thumbAvatar: String) {
        ImageLoader.loadCenterCropImage(activity, view!!.findViewById<CircleImageView>(R.id.ivUserProfilePic), thumbAvatar, R.drawable.ic_placeholder_profile)
    }

    override fun onFollowHorizontalCelebs() {
        Log.e(TAG,"onFollowHorizontalCelebs")
        reloadData()
    }

    fun launchComments(postId: Int, position: Int, listener: CommentsFragment.OnCommentListener?, homePostAdvertiseType: String) {
        val bundle = Bundle()
        bundle.putInt("id", postId)
        bundle.putString("HOME_POST_OR_ADVERTISEMENT", homePostAdvertiseType)
        val commentsFragment = CommentsFragment()
        commentsFragment.arguments = bundle
        // The position given here identifies which row to update when the comments screen reports
        // a change through the listener.
        commentsFragment.setOnCommentListener(listener, position)
        addFragment(R.id.containerHome, this, commentsFragment, true, false)
    }

    override fun onCommentCountUpdate(postPosition: Int, newCount: Int) {
        Log.e(TAG,"onCommentCountUpdate")
        // An empty or null list skips both the update and the adapter refresh.
        if (!postCombineModels.isNullOrEmpty()) {
            // getOrNull turns an out-of-range position into a no-op. Advertisement rows keep their
            // counts in advertiseData and post rows keep theirs in postData, so the flag picks
            // which one to update.
            if(postCombineModels?.getOrNull(postPosition)?.is_advertisement() == true){
                postCombineModels?.getOrNull(postPosition)?.advertiseData?.setTotal_comments(newCount)
            }else{
                postCombineModels?.getOrNull(postPosition)?.postData?.setTotal_comments(newCount)
            }
            adapter?.notifyItemChanged(postPosition)
        }
    }

    override fun onLikeStatusUpdate(postPosition: Int, newLikeCount: Int, isLike: Boolean) {
        Log.e(TAG,"onLikeStatusUpdate")
        if (!postCombineModels.isNullOrEmpty()) {
            // Like and count are written to the same model the row is drawn from, advertisement or
            // post, before the row is refreshed.
            if(postCombineModels?.getOrNull(postPosition)?.is_advertisement() == true){
                postCombineModels?.getOrNull(postPosition)?.advertiseData?.setTotal_likes(newLikeCount)
                postCombineModels?.getOrNull(postPosition)?.advertiseData?.set_like(isLike)
            }else{
                postCombineModels?.getOrNull(postPosition)?.postData?.setTotal_likes(newLikeCount)
                postCombineModels?.getOrNull(postPosition)?.postData?.set_like(isLike)
            }
            adapter?.notifyItemChanged(postPosition)
        }
    }
}
