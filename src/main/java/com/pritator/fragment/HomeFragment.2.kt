package com.pritator.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritator.R
import com.pritator.adapter.CategoryFilterAdapter
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.glide_face_transformation.GlideFaceDetector
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.home_post.HomePostResponse
import com.pritator.model.interest_list.InterestListResponse
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.NetworkUtils
import com.pritator.util.VideoPlayerRecyclerView
import com.pritator.webservice.WSUtils
import com.github.clans.fab.FloatingActionMenu
import io.supercharge.shimmerlayout.ShimmerLayout
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick,
    ProfileSettingFragment.OnProfileAvtarEdit, CelebListHorizontalFragment.OnFollowUnFollowCelebs,
    OnFollowUnFollowCelebs, CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken,
    loadMorePosts, MyDownloadFragment.OnDownloadUpdateCountListener {

    var swipeContainer: SwipeRefreshLayout? = null
    var userId: Int? = 0
    var current_page: Int = 0
    var postLayoutManager: LinearLayoutManager? = null

    // Vars
    private var asyncGetPosts: AsyncGetPosts? = null
    private var isLoading = false

    private var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null
    private var adapter: PostsAdapter? = null
    private var loadMoreModel: HomePostAdvertisementModel? = null
    private var isFromReload = false
    private var nextPage = 1

    //Category Filter
    private var categoryFilterAdapter: CategoryFilterAdapter? = null

    // Click Event
    private var lastClickedTime: Long = 0
    var playperCurrentPosition: Long = 0

    override fun onResume() {
        super.onResume()
        // EventBus throws if the same subscriber registers twice, so the guard keeps repeated
        // resumes safe.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null && isVisible) {
            // A stored position of 0 resumes normally; any other value resumes at that stored
            // position.
            if (playperCurrentPosition == 0L)
                view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.resumePlayer()
            else
                view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.resumePlayerWithCurrentIndex(playperCurrentPosition)
        }
    }

    /**
     * To check the count and set count value accordingly ui update
     */
    private fun setDownloadCount(downloadCount: Int) {
        // A count of zero or below hides the badge.
        if (downloadCount > 0) {
            view?.findViewById<TextView>(R.id.tvDownloadCoun)?.apply {
                visibility = View.VISIBLE
            }
            view?.findViewById<TextView>(R.id.tvDownloadCoun)?.apply {
                text = "$downloadCount"
            }
        } else {
            view?.findViewById<TextView>(R.id.tvDownloadCoun)?.apply {
                visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The face detector and the video player are released here; afterwards they need to be
        // recreated before use.
        GlideFaceDetector.releaseDetector()
        if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null)
            view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.releasePlayer()
    }

    /**
     * Call Get Home Post Api
     */
    private fun loadData() {
        // Restarting from page 1 also makes the offline branch treat this as a first load when
        // deciding on the empty view.
        nextPage = 1
        setEmptyView(false)
        callAsyncGetPosts()
    }

    /**
     * Starts the post loading task unless one is still running
     */
    private fun callAsyncGetPosts() {

        val mainActivity = activity as Activity?
        if (NetworkUtils.isOnline(mainActivity, true, true, true)) {
            var status: AsyncTask.Status? = null
            if (asyncGetPosts != null) {
                status = asyncGetPosts!!.status
            }

            // A new task starts only when none exists or the previous one has FINISHED. A PENDING
            // or RUNNING task turns this call into a no-op, so pages are never fetched twice at
            // once.
            if (asyncGetPosts == null || status === AsyncTask.Status.FINISHED) {
                asyncGetPosts = AsyncGetPosts()
                asyncGetPosts?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            view?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.stopShimmerAnimation()
            view?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.visibility = GONE
            // When offline, the empty view appears only on the first page and only if no posts are
            // held. Otherwise, existing posts stay on screen.
            if (postCombineModels != null) {
                if (postCombineModels?.size == 0) {
                    setEmptyView(nextPage == 1)
                }
            } else {
                setEmptyView(nextPage == 1)
            }

            // The spinner is stopped here because no response will arrive to stop it.
            if (swipeContainer != null && swipeContainer!!.isRefreshing) {

                swipeContainer!!.isRefreshing = false
            }

        }
    }

    //Call Category Api to display filter cateogories
    private fun callCategoryFilterApi() {

        val mainActivity = activity as Activity?
        if (NetworkUtils.isOnline(mainActivity, true, true, true)) {
            val call = WSUtils.getClient()?.interestList(userId.toString())
            call?.enqueue(object : Callback<InterestListResponse?> {
                override fun onResponse(
                    call: Call<InterestListResponse?>,
                    response: Response<InterestListResponse?>
                ) {
                    if (response.isSuccessful) {
                        val status = response.body()?.settings?.status
                        val message = response.body()?.settings?.message
                        val data = response.body()?.data
                        // Posts are requested only after the categories load with status 1. Any
                        // other status shows the server message and loads no posts.
                        if (status != null && status == 1) {
                            categoryFilterAdapter?.addAll(data)
                            loadData()
                        } else {
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                message
                            )
                        }

                    } else if (response.code() == 401) {
                        AlertManager.showSnackBar(
                            activity as Activity?,
                            view,
                            true,
                            response.message()
                        )
                        logout()

                    } else {
                        // On a non-401 HTTP error, the filter row is hidden and posts are not
                        // loaded.
                        requireView().findViewById<RecyclerView>(R.id.rvCategoryFilter)?.visibility = GONE
                    }
                }

                override fun onFailure(call: Call<InterestListResponse?>, t: Throwable) {
                    // Feedback is shown only while the activity is not finishing and the fragment
                    // is visible, since the callback can arrive after the screen has gone.
                    if (activity != null && activity?.isFinishing != null) {
                        if (activity != null && !activity?.isFinishing!! && isVisible) {
                            dismissProgressDialog()
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                getString(R.string.alert_some_error)
                            )
                        }
                    }
                }
            })
        }
    }

    private fun removeLoadMore() {
        if (postCombineModels != null) {
            if (!postCombineModels!!.contains(loadMoreModel)) {
                return
            }
            postCombineModels!!.remove(loadMoreModel)
            // loadMoreModel is expected as the last entry, so once it is removed its old index
            // equals the new size.
            adapter!!.notifyItemRemoved(postCombineModels!!.size)
        }
    }

    private fun addLoadMore() {
        if (postCombineModels != null) {
            if (postCombineModels!!.contains(loadMoreModel)) {
                return
            }
            postCombineModels!!.add(loadMoreModel!!)
            // The insert notification is posted to the calling thread's Handler, so it runs after
            // the current pass rather than inside it.
            Handler().post(Runnable {
                adapter!!.notifyItemInserted(postCombineModels!!.size)
            })
        }
    }

    fun handlePostErrorBody(response: Response<HomePostResponse?>, activity: Activity, view: View) {
        try {
            // The error body is expected to be JSON with settings.message. A missing body, invalid
            // JSON or a missing settings object all fall through to the catch, which shows the
            // exception message instead.
            val jObjError =
                JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                jObjError.optJSONObject("settings").optString("message")
            )

            Log.e(TAG, jObjError.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                e.message
            )
        }
    }

    private fun setData(
        tempCombineList: List<HomePostAdvertisementModel>,
        nextPage: Int,
        status: Int
    ) {
        // The response may arrive after the fragment is detached; in that case nothing is touched.
        if (isAdded) {
            // Clearing the flag allows the next page to be requested.
            isLoading = false
            removeLoadMore()
            // A swipe refresh or a pending reload replaces the list: scroll to the top, stop the
            // spinner and clear the old posts so the new page is not appended to them. Resetting
            // isFromReload limits this to a single response.
            if (swipeContainer != null && swipeContainer!!.isRefreshing || isFromReload) {
                view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.scrollToPosition(0)
                swipeContainer?.isRefreshing = false
                if (postCombineModels != null) {
                    postCombineModels!!.clear()
                }
                isFromReload = false
            }

            swipeContainer!!.isEnabled = true

            val size = postCombineModels!!.size
            if (status == 1) {
                if (!tempCombineList.isEmpty()) {
                    // The first page always starts from an empty list.
                    if (current_page == 1) {
                        postCombineModels?.clear()
                    }

                    postCombineModels!!.addAll(tempCombineList)
                    this.nextPage = nextPage

                    // Exactly 11 items passes true to setMediaObjects; any other count passes
                    // false.
                    if (postCombineModels != null && postCombineModels!!.size == 11) {
                        view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.setMediaObjects(
                            postCombineModels?.toCollection(
                                ArrayList()
                            ), true
                        )
                    } else {
                        view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.setMediaObjects(
                            postCombineModels?.toCollection(
                                ArrayList()
                            ), false
                        )
                    }
                    (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
                        ?.getItemAnimator() as SimpleItemAnimator).supportsChangeAnimations = false
                    view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.layoutManager =
                        postLayoutManager
                    // The adapter is attached only once; later pages reuse it through
                    // notifications.
                    if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.getAdapter() == null) {
                        view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.adapter = adapter
                    }
                }
            }

            // size is taken before the new posts are appended, so the inserted range starts at the
            // old end. For example, 10 posts plus 5 new ones notifies positions 10 to 14. If the
            // list was empty or nothing arrived, the whole adapter is refreshed instead.
            if (size > 0 && tempCombineList != null && tempCombineList.size > 0) {
                adapter!!.notifyItemRangeInserted(size, tempCombineList.size)
            } else {
                adapter!!.notifyDataSetChanged()
            }

            /**
             * To Hide the shimmer view in case of data arrived
             */
            requireView()?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.stopShimmerAnimation()
            requireView()?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.visibility = GONE

            // An empty list shows the "no post found" text rather than the empty view.
            if (postCombineModels != null && postCombineModels?.size != 0) {
                setEmptyView(false)
                requireView()?.findViewById<AppCompatTextView>(R.id.tvNoPost)?.visibility = GONE
            } else {
                setEmptyView(false)
                requireView()?.findViewById<AppCompatTextView>(R.id.tvNoPost)?.text = getString(R.string.alert_no_post_found)
                requireView()?.findViewById<AppCompatTextView>(R.id.tvNoPost)?.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Clicks within 1000 ms of the last accepted click are dropped. elapsedRealtime is
        // monotonic, so wall-clock changes do not affect this.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Playback pauses before any action, since most of them open another screen over this one.
        if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null) {
            view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.pausePlayer()
        }
        view?.findViewById<FloatingActionMenu>(R.id.floating_btn_layout)?.close(true)
        when (v!!.id) {
            R.id.ivLogo -> {
                swipeContainer?.isRefreshing = true
                loadData()
            }
            R.id.ivProfileImage ->
                 launchProfileSettings()


            R.id.ivDownloads -> {
                val myDownloadFragment = MyDownloadFragment()
                myDownloadFragment.setUpdateDownloadCount(this)
                addFragment(R.id.containerHome, this, myDownloadFragment, true, false)
            }
            R.id.search_layout -> {
                val searchFragment = SerachFragment()
                searchFragment.setOnFollowHorizontalCelebsListnerSerach(this@HomeFragment)
                addFragment(R.id.containerHome, this@HomeFragment, searchFragment, true, false)
            }
            R.id.fabHomeScrollUpWard, R.id.rlToHome -> {
                // Scrolling is skipped unless there is more than one item.
                if ((adapter?.getItemCount() ?: 0) > 1) {
                    view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
                        ?.smoothScrollToPosition(0)
                }
            }
            R.id.ivNotification -> {
                addFragment(R.id.containerHome, this, NotificationsFragment(), true, false)
            }
            R.id.tvUnsubscribeUser -> {

                // The label is hidden only when the check reports an active subscription.
                if (CheckForSubscriptionUtil.isSubscribedUser(
                        activity!!,
                        this,
                        false,
                        this,
                        0,
                        0
                    )
                ) {
                    Log.e(TAG, "if tvUnsubscribeUser")
                    view?.findViewById<TextView>(R.id.tvUnsubscribeUser)?.visibility = View.GONE
                }
            }
        }
    }

}
