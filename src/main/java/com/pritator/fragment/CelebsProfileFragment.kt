/*
 * Shows one member's profile page, either the signed-in user's own or another member's, with a
 * grid of that member's posts below it. The user id comes from the fragment arguments. The profile
 * is fetched asynchronously through Retrofit, and only after it succeeds are posts loaded, page by
 * page, by an AsyncTask that appends them to the shared images list behind the grid. The paging
 * state (nextPage, current_page, last_page, isLoading) is shared by the scroll listener, the
 * background task and setData. Follow and unfollow, reporting, and navigation to related screens
 * are started from clicks. A local broadcast receiver, registered in initializeComponent and
 * unregistered in onDestroyView, refreshes the notification badge.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.adapter.MemberPostAdapter
import com.pritator.asymmetricrecyclerview.AsymmetricRecyclerView
import com.pritator.asymmetricrecyclerview.AsymmetricRecyclerViewAdapter
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.post_list.PostResponse
import com.pritator.model.post_list.Posts
import com.pritator.model.report.ReportUserReqModel
import com.pritator.model.userProfile.ProfileData
import com.pritator.model.userProfile.ProfileModel
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.fragment_celebs_profile.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the callback target for the avatar-edit screen, the search screen's follow listener, the
 * comments screen and the subscription check. Only the avatar edit and subscription callbacks
 * change anything here.
 */
class CelebsProfileFragment : BaseFragment(),
    ProfileSettingFragment.OnProfileAvtarEdit,
    CelebListHorizontalFragment.OnFollowUnFollowCelebs,
    CommentsFragment.OnCommentListener,
    CheckForSubscriptionUtil.OnSubscriptionTaken {


    /**
     * Id of the profile being shown, parsed from the POST_USER_ID string argument. It stays 0 if
     * no arguments were supplied, and the profile, posts, report and follower screens all send it.
     */
    private var userId = 0
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Paging bounds from the last post response. They are written on the AsyncTask's background
     * thread and read by the scroll listeners. Loading more stops once current_page reaches
     * last_page.
     */
    private var last_page: Int = 0
    private var current_page: Int = 0
    /**
     * Page number the next post request asks for. It is reset to 1 by loadData and advanced in
     * doInBackground only while current_page < last_page.
     */
    private var nextPage = 1
    /**
     * Holds the most recent post task so callAsyncGetPosts can refuse to start a second one while
     * it is still running.
     */
    private var asyncGetPosts: AsyncGetPosts? = null
    override fun defineLayoutResource(): Int {
        return R.layout.fragment_celebs_profile
    }

    /**
     * Wires the click listeners, reads the user id, and decides between the own-profile layout and
     * the other-member layout. It registers the notification receiver, starts the profile request
     * when online, and builds the post grid with its bottom-of-scroll paging trigger.
     */
    override fun initializeComponent(view: View) {
        images = ArrayList()
        loadMoreModel = Posts()
        // A sentinel Posts whose view type is the loading row. It is appended while a further page
        // is being fetched and removed in setData.
        loadMoreModel!!.viewType = Constants.VIEW_TYPE_LOADING
        (ibMenuDots as View).setOnClickListener(this)
        ivUserProfilePic.setOnClickListener(this)
        ibNotification.setOnClickListener(this)
        ibSearch.setOnClickListener(this)
        btnFollow.setOnClickListener(this)
        llFollowers.setOnClickListener(this)
        llFollowing.setOnClickListener(this)
        var mBundle = arguments
        if (mBundle != null) {
            var userIdString = mBundle.getString(Constants.POST_USER_ID, "")
            userId = userIdString.toInt()
            // Viewing one's own profile hides the report menu and follow button and shows only a
            // post count. Any other id shows the follow button and the full
            // followers/following/posts block.
            if (userId == Preference.getInstance().get(
                    Preference.PREFERENCE_USER_ID,
                    0
                )
            ) {
                (ibMenuDots as View).visibility = View.GONE
                btnFollow.visibility = View.GONE
                ll_post_count.visibility = View.VISIBLE
                ll_all_count.visibility = View.GONE
            } else {
                (ibMenuDots as View).visibility = View.VISIBLE
                btnFollow.visibility = View.VISIBLE
                ll_post_count.visibility = View.GONE
                ll_all_count.visibility = View.VISIBLE
            }

        }
        // Paired with the unregister call in onDestroyView, so the receiver is registered once for
        // each view creation.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(
                newNotificationReceiver,
                IntentFilter(Constants.INTENT_FILTER_ACTION_NEW_NOTIFICATION)
            )
        // This is the signed-in user's stored thumbnail for the header button, not the avatar of
        // the profile being viewed. That avatar is loaded into row_cell_celebs_ivCelebs by
        // setUserData.
        var profileImage = Preference.getInstance().get(Preference.PREFERENCE_USER_THUMB_PHOTO, "")

        profileImage?.let {
            ImageLoader.loadImage(
                activity,
                ivUserProfilePic,
                it, R.drawable.ic_placeholder_profile
            )
        }

        // When offline, NetworkUtils handles the alert, no request is made, and the progress bar
        // and hidden scroll view states are left untouched.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            setProgressBarVisible(true)
            setEmptyView(false)
            // The scroll view stays hidden until setUserData has filled in the header, so a
            // half-empty profile is never shown.
            nested_celebs_profile_view.visibility = View.GONE
            callGetUserProfile()
        }
        layoutManager =
            LinearLayoutManager(
                requireActivity(),
                RecyclerView.VERTICAL,
                false
            )
        // The adapter keeps a reference to this list. All later code mutates it in place (clear,
        // add, addAll, remove) instead of reassigning it, so the grid sees every change.
        images = ArrayList()
        adapter = MemberPostAdapter(activity, images)
        rvPostImages.setLayoutManager(layoutManager)
        // The asymmetric view lays items out in three columns on top of the vertical linear layout
        // manager. The wrapping AsymmetricRecyclerViewAdapter supplies the cells from
        // MemberPostAdapter.
        rvPostImages.setRequestedColumnCount(3)
        rvPostImages.setHasFixedSize(true)
        rvPostImages.setNestedScrollingEnabled(true)
        val postImagesAdapter =
            AsymmetricRecyclerViewAdapter<Posts>(activity, rvPostImages, adapter)
        rvPostImages.setAdapter(postImagesAdapter)

        adapter!!.setOnListItemClick(object : MemberPostAdapter.OnListItemClick {
            override fun onItemCellClick(position: Int) {
                // The position indexes the same images list the adapter draws from, so the clicked
                // cell's post id is passed to the comments screen.
                var postId = images.get(position).id
                launchComments(postId)
            }
        })

        // Loads the next page once the scroll view reaches the bottom
        nested_celebs_profile_view.setOnScrollChangeListener(object :
            NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // The last child of the scroll view holds all the content, so its height minus the
                // viewport height is the largest possible scrollY.
                val child: View? = v.getChildAt(v.childCount - 1)
                if (child != null) {
                    // Fires only at the bottom while scrolling down. For example, with content
                    // 2000 px high and a viewport 800 px high, it fires once scrollY reaches 1200
                    // and is greater than the previous value.
                    if (scrollY >= (child.measuredHeight - v.measuredHeight) &&
                        scrollY > oldScrollY
                    ) {
                        val visibleItemCount = layoutManager!!.childCount
                        val totalItemCount = layoutManager!!.itemCount
                        val pastVisiblesItems = layoutManager!!.findFirstVisibleItemPosition()
                        // A further check that the last adapter item has been laid out. The layout
                        // manager's visible window plus the first visible index must reach the
                        // item count.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Each gate blocks a duplicate request. There must be a further page,
                            // no load already in flight, and a live network connection.
                            if (current_page < last_page) {
                                if (!isLoading) {
                                    if (NetworkUtils.isNetworkAvailable(activity!!)) {
                                        callAsyncGetPosts()
                                        // The loading row is added after the task is started, and
                                        // isLoading is set last. setData clears both when the page
                                        // arrives.
                                        addLoadMore()
                                        isLoading = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Fetches the profile on Retrofit's callback thread and ignores the result if the fragment was
     * detached meanwhile. A success status fills the header and then starts post paging through
     * loadData. Any other outcome shows the empty view with a message, or logs out on the logout
     * response code.
     */
    private fun callGetUserProfile() {
        val call = WSUtils.client!!.getUserProfile(WSUtils.headers, userId)
        call.enqueue(object : Callback<ProfileModel> {
            override fun onFailure(call: Call<ProfileModel>, t: Throwable) {
                if (!isAdded) return
                setProgressBarVisible(false)
                setEmptyView(true)
                AlertManager.showSnackBar(
                    activity,
                    view,
                    true,
                    getString(R.string.alert_some_error)
                )
            }

            override fun onResponse(
                call: Call<ProfileModel>,
                response: Response<ProfileModel>
            ) {
                if (!isAdded) {
                    return
                }
                setProgressBarVisible(false)
                if (response.isSuccessful) {
                    var status = response.body()!!.settings.status
                    var message = response.body()!!.settings.message
                    // profileData is assigned before the status is checked. Later code such as
                    // setPostCount, the follow button and the follow callback reads this field and
                    // assumes it is set.
                    profileData = response.body()!!.data

                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        setUserData(profileData!!)
                        // Posts are requested only after the profile succeeds, so a failed profile
                        // load never leaves an orphan post grid.
                        loadData()
                    } else {
                        setEmptyView(true)
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(
                        activity,
                        view,
                        true,
                        response.message()
                    )
                    logout()
                } else {
                    setEmptyView(true)
                    handleProfileErrorBody(response, activity!!, view!!)
                }
            }
        })
    }

    /**
     * Starts a background page fetch unless the previous task is still pending or running. A task
     * with FINISHED status, or no task at all, lets a new one start.
     */
    private fun callAsyncGetPosts() {
        if (NetworkUtils.isOnline(
                activity,
                true,
                true,
                true
            )
        ) {
            if (asyncGetPosts != null) {
                if (asyncGetPosts!!.status != AsyncTask.Status.FINISHED) {
                    return
                }
            }
            asyncGetPosts =
                AsyncGetPosts()
            // AsyncTask and executeOnExecutor are deprecated, and the annotation silences that
            // warning for this call only.
            @Suppress("DEPRECATION")
            asyncGetPosts!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // When offline, the progress bar is hidden. The empty view appears only if nothing is
            // listed yet and this was the first page, so a failed later page keeps the existing
            // grid visible.
            setProgressBarVisible(false)
            if (images.size == 0) {
                setEmptyView(nextPage == 1)
            }
        }
    }

    private var isLoading = false

    private var images: ArrayList<Posts> = ArrayList()
    private var adapter: MemberPostAdapter? = null
    private var loadMoreModel: Posts? = null

    /**
     * Shows the progress bar and restarts paging from the first page without re-fetching the
     * profile.
     */
    override fun reloadData() {
        setProgressBarVisible(true)
        loadData()
    }

    private fun loadData() {
        // Restarts paging from page 1, so the posts shown are dropped.
        nextPage = 1
        // nextPage is reset before clearing so the task started below asks for page 1. The adapter
        // is notified right away so no stale cells remain.
        images.clear()
        adapter!!.notifyDataSetChanged()
        setEmptyView(false)
        callAsyncGetPosts()
    }

    /**
     * Removes the loading sentinel only if it is present, which makes repeated calls harmless.
     */
    private fun removeLoadMore() {
        if (images.contains(loadMoreModel)) {
            images.remove(loadMoreModel)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun addLoadMore() {
        if (!images.contains(loadMoreModel)) {
            images.add(loadMoreModel!!)
            // The refresh is posted to the current thread's looper, so it runs after the scroll
            // callback that added the row instead of inside it.
            Handler().post { adapter!!.notifyDataSetChanged() }
        }
    }

    /**
     * Fetches one page of posts synchronously on a background thread and stores the outcome in its
     * own fields. onPostExecute hands the result to setData on the main thread. Status and
     * tempModels keep their initial values if the call throws or fails.
     */
    private inner class AsyncGetPosts : AsyncTask<Void, Void, Void>() {
        private var status = 0
        private var message: String? = null
        private var tempModels: List<Posts>? = null
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val response = WSUtils.getPostClient()!!.getPostList(
                    WSUtils.headers,
                    userId,
                    nextPage
                ).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    var postDetailsData = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = response.body()!!.data.data
                        current_page = postDetailsData.current_page
                        last_page = postDetailsData.last_page

                        // The page counter only moves forward while more pages exist. For example,
                        // with current_page 1 and last_page 3, nextPage goes from 1 to 2. On page
                        // 3 of 3 it stays 3, and both scroll triggers stop requesting.
                        if (current_page < last_page) {
                            nextPage += 1
                        }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // Views are touched on the main thread only.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(
                                activity,
                                view,
                                true,
                                response.message()
                            )
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handlePostErrorBody(response, activity!!, view!!) }
                }
            } catch (e: Exception) {
                // A thrown exception is only printed. setData then still runs with whatever status
                // and models were set, which usually means nothing is added.
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            setData(tempModels, nextPage, status)
        }
    }

    /**
     * Shows the server's settings.message from a JSON error body and logs it. A missing body,
     * invalid JSON or absent settings object throws and falls into the catch, which shows the
     * exception message instead.
     */
    fun handlePostErrorBody(response: Response<PostResponse>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()
            val errorString = errorBody!!.string()
            val jsonObject = JSONObject(errorString)
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: java.lang.Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Main-thread end of every page load. It clears the loading flag and sentinel, appends a
     * successful non-empty page, and then toggles the "no post found" empty view based on the
     * whole list, not just this page.
     */
    private fun setData(models: List<Posts>?, nextPage: Int, status: Int) {
        if (!isAdded) {
            return
        }
        setProgressBarVisible(false)
        isLoading = false
        removeLoadMore()
        if (status == WSConstants.WS_STATUS_SUCCESS) {
            if (models != null && models.size > 0) {
                images.addAll(models)
                // The value written back is the nextPage field itself, as passed in from
                // onPostExecute, so the counter is unchanged here.
                this.nextPage = nextPage
            }
        }
        adapter!!.notifyDataSetChanged()
        if (images.size == 0) {
            setEmptyViewMessage(getString(R.string.alert_no_post_found))
            setEmptyView(true)
        } else {
            setEmptyView(false)
        }
    }


    /**
     * Fills the profile header from the response, including avatar, interests, follow button
     * state, name, description and counts. It finally reveals the scroll view that was hidden
     * while loading.
     */
    private fun setUserData(data: ProfileData) {
        setProgressBarVisible(false)
        setEmptyView(false)
        updateNotificationBadge()
        ImageLoader.loadImage(
            activity,
            row_cell_celebs_ivCelebs,
            data.avatar,
            R.drawable.ic_placeholder_profile
        )
        if (data.interests.size > 0) {
            if (data.interests.size == 1) {
                setTextualData(tvProfessionCelebs, data.interests.get(0).title)
            } else {
                // Multiple interest titles are joined with commas, and the trailing comma is cut
                // off. For example, "Actor" and "Singer" build "Actor,Singer," and end as
                // "Actor,Singer".
                var professionsTitle = ""
                for (i in 0 until data.interests.size) {
                    professionsTitle += data.interests.get(i).title + ","
                }
                professionsTitle =
                    professionsTitle.substring(0, professionsTitle.length - 1);
                setTextualData(tvProfessionCelebs, professionsTitle)
            }
        }

        // The following state uses the filled signin button style with white text, and the other
        // state uses the unselected outline style with dark text. The follow callback repeats the
        // same pair when it toggles.
        if (data.is_following) {
            btnFollow.text = getString(R.string.following)
            btnFollow.setBackgroundResource(R.drawable.bg_button_signin)
            btnFollow.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorWhite))
        } else {
            btnFollow.text = getString(R.string.follow)
            btnFollow.setBackgroundResource(R.drawable.bg_follow_unselected)
            btnFollow.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorFontDark))
        }

        setTextualData(tvNameCelebs, data.name)
        setTextualData(tvCelebsDescription, data.description)
        // setPostCount reads the profileData field rather than this parameter. The two are the
        // same object on the path from callGetUserProfile.
        data.let { setPostCount() }
        setTextualData(tvFollowersCount, data.followers_count.toString())
        setTextualData(tvFollowingCount, data.following_count.toString())
        // A count of exactly 1 picks the singular label, and every other count, including 0, picks
        // the plural one.
        if (data.followers_count == 1) {
            setTextualData(
                lblFollower,
                getString(R.string.single_follower)
            )
        } else {
            setTextualData(lblFollower, getString(R.string.multiple_follower))
        }
        if (data.following_count == 1) {
            setTextualData(lblFollowing, getString(R.string.single_folling))
        } else {
            setTextualData(lblFollowing, getString(R.string.multiple_following))
        }

        nested_celebs_profile_view.visibility = View.VISIBLE
    }

    /**
     * Writes the post count into whichever post-count block initializeComponent made visible. The
     * own-profile block uses tvMyPostCount and lblMyPost, and the other-member block uses
     * tvPostCount and lblPost.
     */
    private fun setPostCount() {
        if (userId == Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)) {
            setTextualData(tvMyPostCount, profileData!!.post_count.toString())
            if (profileData!!.post_count == 1) {
                setTextualData(
                    lblMyPost,
                    getString(R.string.single_post),
                )
            } else {
                setTextualData(lblMyPost, getString(R.string.multiple_post))
            }
        } else {
            setTextualData(tvPostCount, profileData!!.post_count.toString())
            if (profileData!!.post_count == 1) {
                setTextualData(lblPost, getString(R.string.single_post))
            } else {
                setTextualData(lblPost, getString(R.string.multiple_post))
            }
        }
    }

    /**
     * Null or empty text is shown as an empty string.
     */
    private fun setTextualData(textView: TextView, data: String?) {
        textView.text = if (TextUtils.isEmpty(data)) "" else data
    }

    /**
     * Same settings.message extraction as handlePostErrorBody, but without the log line.
     */
    fun handleProfileErrorBody(response: Response<ProfileModel>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()
            val errorString = errorBody!!.string()
            val jsonObject = JSONObject(errorString)
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                jsonObject.optJSONObject("settings").optString("message")
            )
        } catch (e: java.lang.Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    private var lastClickedTime: Long = 0

    override fun onClick(view: View?) {
        super.onClick(view)
        // The non-null assertion assumes every click comes from one of the views registered in
        // initializeComponent.
        when (view!!.id) {
            R.id.ibMenuDots -> {
                openReportMemberBottomsheetDialog()
            }
            R.id.btnFollow -> {
                // The subscription utility decides whether the follow can proceed now. When it
                // returns false, the follow may still be completed later through
                // onSubscriptionTaken.
                if (CheckForSubscriptionUtil.isSubscribedUser(
                        requireActivity(), this, profileData!!.is_following, this, 0,
                        profileData!!.id
                    )
                ) {
                    Log.e(TAG,"Do follow in CelebsProfileFragment")
                    followUnfollowReqModel = FollowUnfollowReqModel()
                    followUnfollowReqModel!!.following_id = profileData!!.id
                    // The request asks for the opposite of the current state. A member already
                    // followed is sent status 0 to unfollow, otherwise status 1 to follow.
                    if (profileData!!.is_following) {
                        followUnfollowReqModel!!.status = 0
                    } else {
                        followUnfollowReqModel!!.status = 1
                    }
                    if (NetworkUtils.isOnline(
                            activity,
                            true, true, true
                        )
                    ) {
                        callFollowUnfollowCelebs(followUnfollowReqModel!!)
                    }
                }else{
                    Log.e(TAG,"Do nothing")
                }
            }
            R.id.llFollowers -> {
                var followerFragment = FollowerFragment()
                var bundle = Bundle()
                // The id is passed as a string because the receiving screens, like this one, read
                // POST_USER_ID as a string argument.
                bundle.putString(Constants.POST_USER_ID, userId.toString())
                followerFragment.arguments = bundle
                addFragment(R.id.containerHome, this, followerFragment, true, false)
            }
            R.id.llFollowing -> {
                var followingFragment = FollowingFragment()
                var bundle = Bundle()
                bundle.putString(Constants.POST_USER_ID, userId.toString())
                bundle.putByte(Constants.FROM, Constants.FROM_CELEBS_DETAIL)
                followingFragment.arguments = bundle
                addFragment(R.id.containerHome, this, followingFragment, true, false)
            }
            R.id.ibNotification -> {
                addFragment(R.id.containerHome, this, NotificationsFragment(), true, false)
            }
            R.id.ibSearch -> {
                var serachFragment = SerachFragment()
                // Registers this fragment as the search screen's follow listener. Its
                // onFollowHorizontalCelebs only logs.
                serachFragment.setOnFollowHorizontalCelebsListnerSerach(this)
                addFragment(R.id.containerHome, this, serachFragment, true, false)
            }
            R.id.ivUserProfilePic -> {
                val profileFragment = ProfileSettingFragment()
                // This screen's header thumbnail is updated through onProfileAvtarEdit when the
                // settings screen reports a new avatar.
                profileFragment.setPeofilePicEditListner(this)
                addFragment(R.id.containerHome, this, profileFragment, true, false)
            }
        }
    }

    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var profileData: ProfileData? = null
    /**
     * Sends the follow or unfollow request. On a success status it flips the local is_following
     * flag and restyles the button to match, without re-fetching the profile, and saves a
     * preference flag that a follow was clicked.
     */
    private fun callFollowUnfollowCelebs(followUnfollowReqModel: FollowUnfollowReqModel) {
        val call =
            WSUtils.client!!.follwUnfollowCelebs(
                WSUtils.headers,
                followUnfollowReqModel
            )
        call.enqueue(object : Callback<SuccessModel> {
            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) return
                dismissProgressDialog()
                AlertManager.showSnackBar(
                    activity,
                    view,
                    true,
                    getString(R.string.alert_some_error)
                )
            }

            override fun onResponse(
                call: Call<SuccessModel>,
                response: Response<SuccessModel>
            ) {
                if (!isAdded) {
                    return
                }
                dismissProgressDialog()
                if (response.isSuccessful) {
                    var status = response.body()!!.settings.status
                    var message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // The flag is toggled rather than set from the request's status. This
                        // keeps the header in step with the request sent from either onClick or
                        // onSubscriptionTaken, both of which start from the current state.
                        profileData!!.is_following = !profileData!!.is_following
                        if (profileData!!.is_following) {
                            btnFollow.text = requireActivity().getString(R.string.following)
                            btnFollow.setBackgroundResource(R.drawable.bg_button_signin)
                            btnFollow.setTextColor(
                                ContextCompat.getColor(
                                    requireActivity(),
                                    R.color.colorWhite
                                )
                            )
                        } else {
                            btnFollow.text = requireActivity().getString(R.string.follow)
                            btnFollow.setBackgroundResource(R.drawable.bg_follow_unselected)
                            btnFollow.setTextColor(
                                ContextCompat.getColor(
                                    requireActivity(),
                                    R.color.colorFontDark
                                )
                            )
                        }
                        Preference.getInstance().save(Preference.KEY_IS_FOLLOW_CLICKED, true)
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(
                        activity,
                        view,
                        true,
                        response.message()
                    )
                    logout()
                } else {
                    handleFollowErrorBody(response, activity!!, view!!)
                }
            }
        })
    }

    fun handleFollowErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()
            val errorString = errorBody!!.string()
            val jsonObject = JSONObject(errorString)
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                jsonObject.optJSONObject("settings").optString("message")
            )
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: java.lang.Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    private var reportMemberDialog: BottomSheetDialog? = null

    override fun onFollowHorizontalCelebs() {
        Log.e(TAG," Do Nothing in search fragment")

    }

    private var reportUserReqModel: ReportUserReqModel? = null
    /**
     * Builds a fresh bottom sheet each time and replaces any earlier reference. Choosing report
     * closes the sheet before asking for confirmation, and cancel simply closes it.
     */
    private fun openReportMemberBottomsheetDialog() {
        val contentView =
            requireActivity().layoutInflater.inflate(R.layout.dialog_report_member_action, null)
        reportMemberDialog = BottomSheetDialog(requireActivity())
        reportMemberDialog!!.setContentView(contentView)

        reportMemberDialog!!.show()
        contentView.findViewById<TextView>(R.id.tvReportMember)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    cancelDialog()
                    performReportMember()
                }
            })
        contentView.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    cancelDialog()
                }

            })


    }

    /**
     * Only cancels a dialog that exists and is showing, so it is harmless to call at any time.
     */
    private fun cancelDialog() {
        if (reportMemberDialog != null) {
            if (reportMemberDialog!!.isShowing) {
                reportMemberDialog!!.cancel()
            }
        }
    }

    /**
     * Asks for confirmation first. On the positive action, and only if online, it sends a report
     * for the viewed userId with a fixed reason text.
     */
    fun performReportMember() {
        AlertManager.displayActionAlert(activity,
            getString(R.string.alert_are_you_sure_want_to_report_member),
            getString(R.string.report),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dialogInterface, i ->
                run {
                    if (NetworkUtils.isOnline(
                            activity, true, true, true
                        )
                    ) {
                        reportUserReqModel = ReportUserReqModel()
                        reportUserReqModel!!.member_id = userId
                        reportUserReqModel!!.reason = "Report Member"
                        callReportMember(reportUserReqModel!!)
                    }
                }
            })
    }

    /**
     * Sends the report. The third argument to showSnackBar is false on the success status and true
     * on the error paths, which sets the two kinds of message apart.
     */
    private fun callReportMember(reportUserReqModel: ReportUserReqModel) {
        val call =
            WSUtils.client!!.reportUser(WSUtils.headers, reportUserReqModel)
        call.enqueue(object : Callback<SuccessModel> {
            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) return
                dismissProgressDialog()
                AlertManager.showSnackBar(
                    activity,
                    view,
                    true,
                    getString(R.string.alert_some_error)
                )
            }

            override fun onResponse(
                call: Call<SuccessModel>,
                response: Response<SuccessModel>
            ) {
                if (!isAdded) {
                    return
                }
                dismissProgressDialog()
                if (response.isSuccessful) {
                    var status = response.body()!!.settings.status
                    var message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.showSnackBar(activity, view, false, message)
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(
                        activity,
                        view,
                        true,
                        response.message()
                    )
                    logout()
                } else {
                    handleReportErrorBody(response, activity!!, view!!)
                }
            }
        })
    }

    /**
     * Same error body extraction as the other handlers. Any parsing failure shows the exception
     * message.
     */
    fun handleReportErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()
            val errorString = errorBody!!.string()
            val jsonObject = JSONObject(errorString)
            AlertManager.showSnackBar(
                activity, view, true, jsonObject.optJSONObject("settings").optString(
                    "message"
                )
            )
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Both comment-screen callbacks are left empty, so comment and like changes made there do not
     * alter this grid.
     */
    override fun onCommentCountUpdate(postPosition: Int, newCount: Int) {
    }

    override fun onLikeStatusUpdate(postPosition: Int, newLikeCount: Int, isLike: Boolean) {
    }

    /**
     * Opens comments for a post id, not a list position. The position-to-id lookup happens in the
     * grid's item click listener.
     */
    fun launchComments(postId: Int) {
        val bundle = Bundle()
        bundle.putInt(Constants.BUNDLE_ID, postId)
        val commentsFragment = CommentsFragment()
        commentsFragment.arguments = bundle
        addFragment(R.id.containerHome, this, commentsFragment, true, false)
    }

    /**
     * Uses the same gating as the nested scroll listener: more pages, no load in flight,
     * Util.needLoadMore on the layout manager, and network available. It then starts a fetch, adds
     * the loading row and sets isLoading.
     */
    internal val onScrollListener: AsymmetricRecyclerView.OnScrollListener = object : AsymmetricRecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (current_page < last_page) {
                if (!isLoading) {
                    if (Util.needLoadMore(layoutManager!!)) {
                        if (NetworkUtils.isNetworkAvailable(
                                requireActivity()
                            )
                        ) {
                            Log.e(TAG, "onScrolled called")
                            callAsyncGetPosts()
                            addLoadMore()
                            isLoading = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads only the header thumbnail with the new avatar path. The viewed profile's large
     * avatar is left unchanged.
     */
    override fun onProfileAvtarEdit(thumbAvatar: String?) {
        ImageLoader.loadImage(
            activity,
            ivUserProfilePic,
            thumbAvatar, R.drawable.ic_placeholder_profile
        )
    }

    /**
     * Unregisters after the view is gone, matching the registration in initializeComponent, so the
     * receiver cannot update a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(newNotificationReceiver)
    }

    private var newNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action is checked again even though the filter already restricts it to the same
            // constant.
            if (intent.action == Constants.INTENT_FILTER_ACTION_NEW_NOTIFICATION) {
                updateNotificationBadge()
            }
        }
    }

    /**
     * Called once a subscription is taken. It always sends status 1 (follow), and the target id is
     * set only when non-null. The response then toggles is_following in callFollowUnfollowCelebs
     * like a normal click.
     */
    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        followUnfollowReqModel = FollowUnfollowReqModel()
        followinUserId?.let { followUnfollowReqModel!!.following_id = it }
        followUnfollowReqModel!!.status = 1

        if (NetworkUtils.isOnline(
                activity,
                true, true, true
            )
        ) {
            callFollowUnfollowCelebs(followUnfollowReqModel!!)
        }
    }
}
