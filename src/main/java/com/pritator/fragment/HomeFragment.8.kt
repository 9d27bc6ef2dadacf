package com.pritator.fragment

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.activity.BaseActivity
import com.pritator.activity.FullScreenImageActivity
import com.pritator.activity.PlayVideoActivity
import com.pritator.adapter.CategoryFilterAdapter
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.downloadservice.DownloadTracker
import com.pritator.imageeditor.tools.EditImageFragment
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.home_post.AdvertiseNewModel
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.home_post.HomePostResponse
import com.pritator.model.home_post.PostModel
import com.pritator.model.userProfile.ProfileModel
import com.pritator.util.ActivityUtils
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.DownloadCompleteEvent
import com.pritator.util.NetworkUtils
import com.pritator.util.PlayerPosition
import com.pritator.util.Preference
import com.pritator.util.SubscriptionEvent
import com.pritator.util.UpdateDownloadEvent
import com.pritator.util.VideoPlayerRecyclerView
import com.pritator.webservice.WSUtils
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick,
        ProfileSettingFragment.OnProfileAvtarEdit, CelebListHorizontalFragment.OnFollowUnFollowCelebs, OnFollowUnFollowCelebs,
        CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken,
        loadMorePosts, MyDownloadFragment.OnDownloadUpdateCountListener
{

    private var adapter: PostsAdapter? = null
    private var current_page = 0
    private var last_page = 0
    private var categoryFilterAdapter: CategoryFilterAdapter? = null
    var downloadTracker: DownloadTracker? = null
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var isSubscribeEvent = false
    private var playperCurrentPosition: Long = 0
    private var nextPage = 1

    // Reads settings.message from the JSON error body. If the body is missing or not that shape,
    // the exception message is shown instead.
    fun handleDeletePostErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val jObjError = JSONObject(response.errorBody()!!.string())
            val json = jObjError.optJSONObject("settings")
            AlertManager.showSnackBar(activity, view, true, json.optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    /**
     * get calling user profile detail
     */
    private fun callgetUserProfile() {
        val wsCallback = WSUtils.client
        val headers = WSUtils.headers
        val call = wsCallback!!.getUserProfile(headers,
                Preference.getInstance().get("USER_ID", 0))
        call.enqueue(object : Callback<ProfileModel> {
            override fun onResponse(call: Call<ProfileModel>, response: Response<ProfileModel>) {
                // The response can arrive after the fragment is detached, when activity, view and
                // getString are no longer usable.
                if (!isAdded) {
                    return
                }

                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    // The count, avatar and subscription flag are cached before setUserProfilePic
                    // runs.
                    if (status == 1) {
                        Preference.getInstance().save("KEY_NOTIFICATION_COUNT",
                                data.unread_notification_count)
                        Preference.getInstance().save("THUMB_PHOTO", data.avatar)
                        Preference.getInstance().save("KEY_IS_SUBSCRIBED_USER", data.is_subscribe())

                        setUserProfilePic()
                    } else {
                        setEmptyView(true)
                        AlertManager.showSnackBar(activity, view, true, message)
                    }

                } else if (response.code() == 401) {
                    AlertManager.showSnackBar(activity, view, true, response
                            .message())
                    logout()
                } else {
                    setEmptyView(true)
                    handleProfileErrorBody(response, activity!!, view!!)
                }
            }

            override fun onFailure(call: Call<ProfileModel>, t: Throwable) {
                if (!isAdded) {
                    return
                }

                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    // Same handling as handleDeletePostErrorBody, for profile responses.
    fun handleProfileErrorBody(response: Response<ProfileModel>, activity: Activity, view: View) {
        try {
            val jObjError = JSONObject(response.errorBody()!!.string())
            val json = jObjError.optJSONObject("settings")
            AlertManager.showSnackBar(activity, view, true, json.optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_home
    }

    /**
     * Method for launch video recorder and edit screen
     *
     * @param videoPath
     */
    private fun launchVideoFragmentScreen(videoPath: String) {
        val fragmentProfile = VideoRecordFragment()
        val bundle = Bundle()
        // FROM is 5 for every screen opened from here.
        bundle.putByte("FROM", 5.toByte())
        bundle.putString("KEY_VIDEO_URL", videoPath)
        bundle.putString("POST_TYPE", "Video")
        fragmentProfile.arguments = bundle
        addFragment(R.id.containerHome, this, fragmentProfile, true, false)
    }

    /**
     * Method for launch  edit image screen
     */
    fun launchEditImageFragment(imageProfileLocalPath: String) {
        val fragmentProfile = EditImageFragment()
        val bundle = Bundle()
        bundle.putByte("FROM", 5.toByte())
        bundle.putString("BUNDLE_KEY_IMAGE", imageProfileLocalPath)
        bundle.putString("POST_TYPE", "Image")
        fragmentProfile.arguments = bundle
        addFragment(R.id.containerHome, this, fragmentProfile, true, false)
    }

    /**
     * launch video play full screen
     */
    private fun launchVideoPlayFullScreen(video_url: String, category_title: String?) {
        val intent = Intent(activity, PlayVideoActivity::class.java)
        intent.putExtra("KEY_VIDEO_URL", video_url)
        intent.putExtra("category_title", category_title)
        val videoPlayerRecyclerView = view!!.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
        intent.putExtra("CURRENT_INDEX_POISTION",
                videoPlayerRecyclerView?.currentPosition)
        startActivity(intent)
    }

    /**
     * launch Image  full screen
     */
    private fun launchFullScreenImage(img_url: String) {
        val intent = Intent(activity, FullScreenImageActivity::class.java)
        intent.putExtra("BUNDLE_KEY_IMAGE", img_url)
        startActivity(intent)
    }

    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        // Condition For Celebs
        if (followinUserId == null || followinUserId != 0) {

            followUnfollowReqModel = FollowUnfollowReqModel(0, 1, null)
            // following_id is overwritten only when an id is given. Otherwise it keeps the value
            // passed to the constructor.
            if (followinUserId != null) {
                followUnfollowReqModel!!.following_id = followinUserId
            }
            followUnfollowReqModel!!.status = 1
            // The request is sent only when online and a list position is known, so the row can be
            // updated.
            if (NetworkUtils.isOnline(activity, true, true, true) && position != null) {
                callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
            }
        } else { // Condition For Posts
            setSubcriptionlableMessage()
        }
    }

    private fun performFollowMember(activity: Activity?) {

        val fragmentProfile = InappVerifyFragment()
        val bundle = Bundle()
        bundle.putByte("FROM", 5.toByte())
        bundle.putString("MESSAGE", getString(R.string.alert_follow_celebrity))
        fragmentProfile.arguments = bundle
        fragmentProfile.setonUpgradeToPremiumListener(object : InappVerifyFragment.OnUpgradeToPremium {
            override fun onUpgranePremiumSelect() {
                val dialogFragment = ScretiKeyFragment()
                ActivityUtils.addDialogFragment((activity as BaseActivity).supportFragmentManager, dialogFragment, true)
            }

            // After a subscription the profile is fetched again, so the cached subscription flag
            // is refreshed.
            override fun onSubcribeSucess(isSucess: Boolean) {
                setEmptyView(true)
                callgetUserProfile()
            }
        })
        ActivityUtils.addDialogFragment((activity as BaseActivity).supportFragmentManager, fragmentProfile, true)
    }

    fun playVideo(isPlay: Boolean) {
        // view!! throws if this is called when the fragment has no view.
        if (view!!.findViewById<View>(R.id.rvPosts) != null) {
            if (isPlay)
                (view!!.findViewById<View>(R.id.rvPosts) as VideoPlayerRecyclerView).resumePlayer()
            else
                (view!!.findViewById<View>(R.id.rvPosts) as VideoPlayerRecyclerView).pausePlayer()
        }
    }

    override fun onItemClick(position: Int, view: View) {
    }

    override fun onDestroyView() {
        // Event subscribers are dropped with the view, because their MAIN-thread handlers update
        // view state.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(newNotificationReceiver)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayerCurrentEvent(playerPosition: PlayerPosition) {
        // A null index keeps the last known position.
        if (playerPosition.currentIndex != null) {
            playperCurrentPosition = playerPosition.currentIndex!!
        }
    }

    override fun onStop() {
        super.onStop()
        // The stored player position is cleared whenever the fragment stops.
        playperCurrentPosition = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCompleteEvent(downloadCompleteEvent: DownloadCompleteEvent) {
        if (downloadCompleteEvent.isDownloadComplete) {
            // Counts 0 when there is no tracker or no download list.
            val size = downloadTracker?.downloads?.size ?: 0
            setDownloadCount(size)
            Preference.getInstance().setViewDownLoad(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateDownloadCountEvent(updateDownloadEvent: UpdateDownloadEvent) {
        if (updateDownloadEvent.isUpdate) {
            // An update event resets the shown download count to 0.
            setDownloadCount(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscriptionTakenEvent(subscriptionEvent: SubscriptionEvent) {
        Log.e("IsTaken", subscriptionEvent.toString())
        isSubscribeEvent = subscriptionEvent.isUpdate
    }

    private inner class AsyncGetPosts : AsyncTask<Void, Void, Void>() {
        private var tempAdvertiseModels: ArrayList<AdvertiseNewModel>? = null
        private var message: String? = null
        private var status: Int = 0
        private var tempCombineList: ArrayList<HomePostAdvertisementModel>? = ArrayList()
        private var tempModels: List<PostModel>? = null
        /**
         * This runs off the main thread with blocking execute() calls. Any exception, including a
         * null body, is only printed, so onPostExecute still runs with whatever list was built,
         * which may be empty, and with status still 0.
         */
        protected override fun doInBackground(vararg params: Void): Void? {
            // start processing of data from server
            try {
                var response: Response<HomePostResponse>?
                val headers = WSUtils.headers
                // CAllling Posts with out filter Categories
                if (categoryFilterAdapter?.getSelectedCategory() == null) {
                    response = WSUtils.postClient!!.getHomePosts(headers, nextPage).execute()
                } else {
                    response = WSUtils.postClient!!.getHomePosts(headers, nextPage, categoryFilterAdapter?.getSelectedCategory()!!).execute()

                }

                if (response!!.isSuccessful) {
                    status = response.body()!!.settings.status
                    val data = response.body()!!.data
                    if (status == 1) {

                        // Getting Model

                        tempModels = data.posts.data
                        tempAdvertiseModels = data.advertisements.data
                        // Mixing Ads with posts

                        for (j in tempModels!!.indices) {
                            // From the fourth post on, an ad goes before every third post (indexes
                            // 3, 6, 9, ...) while ads remain. For example, 7 posts and 2 ads give
                            // P0 P1 P2 A0 P3 P4 P5 A1 P6. Ads are taken from the head of the list,
                            // and extra ads are dropped for this page.
                            if (j != 0 && j % 3 == 0 && tempAdvertiseModels!!.size != 0) {
                                // Adding Ad over here
                                tempCombineList!!.add(HomePostAdvertisementModel(true, null, tempAdvertiseModels!!.get(0), 0));
                                tempAdvertiseModels!!.removeAt(0)

                                // Adding Post over here
                                tempCombineList!!.add(HomePostAdvertisementModel(false, tempModels!!.get(j), null, 0))
                            } else {
                                tempCombineList!!.add(HomePostAdvertisementModel(false, tempModels!!.get(j), null, 0))
                            }
                        }

                        current_page = data.posts.current_page
                        last_page = data.posts.last_page

                        // nextPage advances only while the server reports pages after this one. On
                        // the last page it keeps its value.
                        if (current_page < last_page) {
                            nextPage = nextPage + 1

                        }

                    } else {

                        AlertManager.showSnackBar(activity, view, true, message)

                    }

                } else if (response.code() == 401) {
                    AlertManager.showSnackBar(activity, view, true, response
                            .message())
                    logout()
                } else {

                    handlePostErrorBody(response, activity!!, view!!)

                }
            } catch (e: Exception) {
                e.printStackTrace()

            }

            // finish processing of data from server

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // This runs on the main thread after the fetch and hands over the mixed list, the next
            // page and the status. The category filter row is shown only after the first result
            // arrives.
            setData(tempCombineList, nextPage, status)
            val rvCategoryFilter = view!!.findViewById<RecyclerView>(R.id.rvCategoryFilter)
            rvCategoryFilter?.visibility=View.VISIBLE


        }
    }

}
