package com.pritator.fragment

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.customview.CircleImageView
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.report.ReportPostReqModel
import com.pritator.model.turnOffOnCommenting.TurnOnOffPostCommentReqModel
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.VideoPlayerRecyclerView
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSUtils
import java.util.ArrayList
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick,
    ProfileSettingFragment.OnProfileAvtarEdit, CelebListHorizontalFragment.OnFollowUnFollowCelebs,
    OnFollowUnFollowCelebs, CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken,
    loadMorePosts, MyDownloadFragment.OnDownloadUpdateCountListener {
    /**
     * A single instance is kept so refreshCeleblistAndHomePostAgain can reload the same horizontal
     * list.
     */
    private val celebListHorizontalFragment = CelebListHorizontalFragment()
    var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null
    private var adapter: PostsAdapter? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var isFromReload = false
    private lateinit var userProfileImage: String
    private var isSubscribeEvent = false
    private var reportPostReqModel: ReportPostReqModel? = null
    private var turnOnOffPostCommentReqModel: TurnOnOffPostCommentReqModel? = null

    override fun onFollowUnFollow() {
        Log.e(TAG, "onFollowUnFollow vertical")
        refreshCeleblistAndHomePostAgain()
    }

    /**
     * Marks the load as a reload and refreshes posts, celebs and the subscription label together.
     */
    private fun refreshCeleblistAndHomePostAgain() {
        isFromReload = true
        // Swipe-to-refresh is disabled during this reload so a pull cannot start a second load on
        // top of it.
        swipeContainer!!.isEnabled = false
        loadData()
        celebListHorizontalFragment.loadCelebsData()
        setSubcriptionlableMessage()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // After a subscription event, a full reload replaces resuming the player.
            if (isSubscribeEvent) {
                reloadData()
            } else {
                val rvPosts = requireView().findViewById<VideoPlayerRecyclerView>(R.id_2.rvPosts)
                rvPosts?.resumePlayer()
            }
            setUserProfilePic()
            if (Preference.getInstance().isFollowClicked) {
                refreshCeleblistAndHomePostAgain()
                // The flag is cleared only after the refresh starts, so each set flag triggers one
                // reload. A follow refresh takes precedence, and the like/comment flag is then
                // kept for the next time the fragment is shown.
                Preference.getInstance().save("KEY_IS_FOLLOW_CLICKED", false)
            } else if (Preference.getInstance().isLikedOrCommneted) {
                Log.e(TAG, "isLikeClicked")
                refreshCeleblistAndHomePostAgain()
                Preference.getInstance().save("KEY_IS_LIKE_OR_COMMENT", false)
            }
        } else {
            // Video playback is paused while hidden and resumed when shown again.
            val rvPosts = requireView().findViewById<VideoPlayerRecyclerView>(R.id_2.rvPosts)
            rvPosts?.pausePlayer()
        }
        Log.e("onHiddenChanged ", ": $hidden")
    }

    private fun setUserProfilePic() {
        // The thumbnail path is reread on every show so a changed profile photo appears without
        // recreating the fragment.
        userProfileImage = Preference.getInstance().get("THUMB_PHOTO", "")
        setSubcriptionlableMessage()
        ImageLoader.loadCenterCropImage(
            activity, requireView().findViewById<CircleImageView>(R.id_2.ivUserProfilePic),
            userProfileImage, R.drawable.ic_placeholder_profile
        )

        updateNotificationBadge()
    }

    private fun setSubcriptionlableMessage() {
        val isSubscribe = Preference.getInstance().isSubscribedUser
        if (isSubscribe) {
            // if subscribed user
            requireView().findViewById<TextView>(R.id_2.tvUnsubscribeUser)?.visibility = View.GONE
        } else {
            // if not subscribed user
            if (!isSubscribe) {
                requireView().findViewById<TextView>(R.id_2.tvUnsubscribeUser)?.visibility = View.GONE
            }
        }
    }

    fun performReportPost(reason: String, position: Int) {
        reportPostReqModel = ReportPostReqModel()
        reportPostReqModel!!.reason = reason
        var confirmationMessage = ""
        // position indexes postCombineModels. An advertisement row must have advertiseData and a
        // post row must have postData, or the !! throws.
        val isAdvertisement = postCombineModels!![position].is_advertisement
        if (isAdvertisement) {
            confirmationMessage = getString(R.string.alert_are_you_sure_want_to_report_advertisement)
            // Advertisements are reported by the advertisement id with type "advertise". Posts use
            // the post id with type "post".
            reportPostReqModel!!.post_id = postCombineModels!![position].advertiseData!!.id
            reportPostReqModel!!.type = "advertise"
        } else if (!isAdvertisement) {
            confirmationMessage = getString(R.string.alert_are_you_sure_want_to_report_post)
            reportPostReqModel!!.post_id = postCombineModels!![position].postData!!.id
            reportPostReqModel!!.type = "post"
        }
        // The report request is sent only after the user confirms and the online check passes. The
        // model built above is read when the button is tapped.
        AlertManager.displayActionAlert(activity,
            confirmationMessage,
            getString(R.string.report),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { _, _ ->
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    Log.e(TAG, reportPostReqModel!!.post_id.toString())
                    Log.e(TAG, reportPostReqModel!!.reason)
                    Log.e(TAG, reportPostReqModel!!.type)
                    callReportPost(reportPostReqModel!!)
                }
            })
    }

    /**
     * Calls the API to report a post or advertisement.
     */
    private fun callReportPost(reportPostReqModel: ReportPostReqModel) {
        WSUtils.getPostClient()!!.reportPost(WSUtils.getHeaders(), reportPostReqModel)
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    // Retrofit can deliver this callback after the fragment is detached. Returning
                    // early avoids getString and the snackbar calls, which need an attached
                    // fragment, but it also skips dismissProgressDialog.
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        // A successful response is assumed to carry a body. settings.status 1
                        // means the server accepted the action.
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == 1) {
                            AlertManager.showSnackBar(
                                activity,
                                view, false, message
                            )
                        } else {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, message
                            )
                        }
                    } else {
                        // A 401 shows the server's message and then logs the user out.
                        if (response.code() == 401) {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, response.message()
                            )
                            logout()
                        } else {
                            handleErrorBody(response, activity!!, view!!)
                        }

                    }
                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_some_error)
                    )

                }
            })
    }

    /**
     * Shows the message from the "settings" object of the error body.
     */
    fun handleErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        // A missing error body, non-JSON text or an absent "settings" object all end in the catch.
        // In that case the exception message is shown instead.
        try {
            val body: ResponseBody = response.errorBody()!!
            // ResponseBody.string() consumes the stream, so the error body can be read only once.
            val errorString = body.string()
            AlertManager.showSnackBar(
                activity, view, true,
                JSONObject(errorString).optJSONObject("settings").optString("message")
            )
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    fun performDeletePost(position: Int) {
        AlertManager.displayActionAlert(activity,
            getString(R.string.alert_are_you_sure_want_to_delete_post),
            getString(R.string.delete),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { _, _ ->
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    callDeletePost(position)
                }
            })
    }

    /**
     * Calls the API to delete a post and removes it from the list on success.
     */
    private fun callDeletePost(position: Int) {
        // The post id is read when the request is built. A delete is only valid for a
        // non-advertisement row with postData.
        WSUtils.getPostClient()!!.deletePost(
            WSUtils.getHeaders(),
            postCombineModels!![position].postData!!.id
        )
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    // Same guard as the report callback. When detached, the list and the adapter
                    // are left untouched.
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == 1) {
                            // Removes the row at the position captured when the delete was
                            // confirmed. The list removal and notifyItemRemoved must stay paired
                            // so the adapter count matches postCombineModels.
                            postCombineModels!!.removeAt(position)
                            adapter!!.notifyItemRemoved(position)
                            AlertManager.showSnackBar(
                                activity,
                                view, false, message
                            )
                        } else {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, message
                            )
                        }
                    } else {
                        if (response.code() == 401) {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, response.message()
                            )
                            logout()
                        } else {
                            handleDeletePostErrorBody(response, activity!!, view!!)
                        }

                    }
                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_some_error)
                    )

                }
            })
    }

    fun performTurnOnOffcommentingPost(status: String, position: Int) {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            turnOnOffPostCommentReqModel = TurnOnOffPostCommentReqModel()
            turnOnOffPostCommentReqModel!!.post_id = postCombineModels!![position].postData!!.id
            // status is compared with the two localized menu labels, so it must be exactly one of
            // those strings to change comment_enable.
            if (status == getString(R.string.turn_off_commenting)) {
                turnOnOffPostCommentReqModel!!.comment_enable = 0
                // The local model and the row change before the request is sent. The callback only
                // shows errors and does not restore the old value.
                postCombineModels!![position].postData!!.comment_enable = 0
                adapter!!.notifyItemChanged(position)
            } else if (status == getString(R.string.turn_on_commenting)) {
                turnOnOffPostCommentReqModel!!.comment_enable = 1
                postCombineModels!![position].postData!!.comment_enable = 1
                adapter!!.notifyItemChanged(position)
            }
            callTurnOnOffCommentingPost(turnOnOffPostCommentReqModel!!)
        }
    }

    /**
     * Calls the API to turn commenting on or off for a post.
     */
    private fun callTurnOnOffCommentingPost(turnOnOffPostCommentReqModel: TurnOnOffPostCommentReqModel) {
        WSUtils.getPostClient()!!.turnOnOffCommenting(
            WSUtils.getHeaders(), turnOnOffPostCommentReqModel
        ).enqueue(object : Callback<SuccessModel> {
            override fun onResponse(
                call: Call<SuccessModel>,
                response: Response<SuccessModel>
            ) {
                if (!isAdded) return
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    // Success stays silent because the row already shows the new state. Only a
                    // status other than 1 is reported.
                    if (status != 1) {
                        AlertManager.showSnackBar(
                            activity,
                            view, true, message
                        )
                    }
                } else {
                    if (response.code() == 401) {
                        AlertManager.showSnackBar(
                            activity,
                            view, true, response.message()
                        )
                        logout()
                    } else {
                        handleDeletePostErrorBody(response, activity!!, view!!)
                    }
                }
            }

            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) return
                dismissProgressDialog()
                AlertManager.showSnackBar(
                    activity, view, true,
                    getString(R.string.alert_some_error)
                )

            }
        })
    }

}
