/*
 * Shows a horizontal row of interests, a celebrity list hosted in a child fragment, and a
 * three-column grid of posts for the chosen interest, paging further posts as the user scrolls.
 * initializeComponent wires the views and starts the interest request; when AsyncGetInterestList
 * finishes, it fills the row, attaches the celebrity fragment and starts the first posts request.
 * Picking an interest stores its id, sets isInterstSelect and restarts at page 1. AsyncGetPosts
 * writes current_page, last_page and nextPage from its background thread, and setData merges the
 * result into images on the main thread. At most one task of each kind runs at a time, because a
 * request made while one is still running is skipped.
 */
package com.pritator.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.InterestsAdapter
import com.pritator.adapter.MemberPostAdapter
import com.pritator.asymmetricrecyclerview.AGVRecyclerViewAdapter
import com.pritator.asymmetricrecyclerview.AsymmetricRecyclerViewAdapter
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.model.interest_list.InterestData
import com.pritator.model.interest_list.InterestListResponse
import com.pritator.model.post_list.PostResponse
import com.pritator.model.post_list.Posts
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import kotlinx.android.synthetic.main.fragment_search.*

import org.json.JSONObject

import retrofit2.Response

class SerachFragment : BaseFragment(), CelebsAdapter.OnItemClick, InterestsAdapter.OnItemClick,
    CelebListHorizontalFragment.OnFollowUnFollowCelebs, OnFollowUnFollowCelebs {
    private lateinit var interestModels: ArrayList<InterestData>
    private var interestsAdapter: InterestsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var interestLayoutManager: LinearLayoutManager? = null
    /**
     * Page number sent with the next posts request; loadPostData resets it to 1, and AsyncGetPosts
     * advances it while pages remain.
     */
    private var nextPage = 1
    private var images = ArrayList<Posts>()
    private var adapter: MemberPostAdapter? = null
    /**
     * Stays 0 until an interest is tapped, so the first posts request after the interests load is
     * made with id 0.
     */
    private var selected_interestId: Int? = 0
    private var userId: Int? = 0
    private val celebListHorizontalFragment = CelebListHorizontalFragment()
    private var asyncGetInterestList: AsyncGetInterestList? = null
    private var asyncGetPosts: AsyncGetPosts? = null
    /**
     * True from an interest tap until setData handles a success or failure answer, telling setData
     * to replace the shown posts instead of appending.
     */
    private var isInterstSelect: Boolean = false
    /**
     * A single placeholder with the loading view type; the same instance is appended at the end of
     * images while a next page loads, then removed.
     */
    private lateinit var loadMoreModel: Posts
    /**
     * Set when a scroll starts a page request and cleared in setData, so further scroll events do
     * not start more requests meanwhile.
     */
    private var isLoading: Boolean = false
    private var last_page = 0
    private var current_page = 0
    /**
     * Time of the last accepted click, on the elapsedRealtime clock, used to ignore rapid repeat
     * taps.
     */
    private var lastClickedTime: Long = 0
    /**
     * Must be set through setOnFollowHorizontalCelebsListnerSerach before setCelebsListData runs,
     * or the non-null assertion there throws.
     */
    private var followHorizontalCelebsListner: CelebListHorizontalFragment.OnFollowUnFollowCelebs? = null

    override fun initializeComponent(view: View) {
        // Falls back to 0 when no user id is stored.
        userId = Preference.getInstance()[Preference.PREFERENCE_USER_ID, 0]
        setTitle(getString(R.string.search_here))
        tvTitle.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorlblGrey))
        Util.setFontFace(activity, tvTitle)
        interestModels = ArrayList()
        loadMoreModel = Posts()
        loadMoreModel.viewType = Constants.VIEW_TYPE_LOADING
        tvTitle.setOnClickListener(this)
        interestLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvInterestList.layoutManager = interestLayoutManager
        interestsAdapter = InterestsAdapter(requireActivity(), interestModels, this)
        rvInterestList.adapter = interestsAdapter
        rvInterestList.setHasFixedSize(true)
        rvInterestList.isNestedScrollingEnabled = true
        layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        images = ArrayList()
        adapter = MemberPostAdapter(activity, images)
        rvPostImages.layoutManager = layoutManager
        // The asymmetric grid lays posts out in three columns, while the wrapped MemberPostAdapter
        // supplies the items.
        rvPostImages.requestedColumnCount = 3
        rvPostImages.setHasFixedSize(true)
        rvPostImages.isNestedScrollingEnabled = true
        rvPostImages.adapter = AsymmetricRecyclerViewAdapter<AGVRecyclerViewAdapter.ViewHolder>(
            activity, rvPostImages, adapter
        )
        adapter!!.setOnListItemClick(object : MemberPostAdapter.OnListItemClick {
            override fun onItemCellClick(position: Int) {
                launchComments(images[position].id)
            }
        })
        // Posts are not requested here; they follow once the interest request completes.
        loadInterestData()
        // Loads the next page of posts once the scroll view reaches the bottom
        svMain.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int,
                                        oldScrollY: Int) {
                // getChildAt returns null when the scroll view has no children, so the bottom
                // check is skipped then.
                if (v.getChildAt(v.childCount - 1) != null) {
                    // Bottom is reached when scrollY is at least content height minus viewport
                    // height, e.g. 2400 - 800 = 1600, and only while scrolling down.
                    if (scrollY >= v.getChildAt(v.childCount - 1).getMeasuredHeight() - v
                            .getMeasuredHeight() &&
                        scrollY > oldScrollY
                    ) {
                        val visibleItemCount = layoutManager!!.getChildCount()
                        val totalItemCount = layoutManager!!.getItemCount()
                        val pastVisibleItems = layoutManager!!.findFirstVisibleItemPosition()
                        // With 3 visible rows starting at position 9 and 12 items, 3 + 9 >= 12, so
                        // the last item counts as visible.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // current_page < last_page means the server reported more pages;
                            // isLoading keeps one scroll-triggered request at a time.
                            if (current_page < last_page && !isLoading
                            ) {
                                if (NetworkUtils.isNetworkAvailable(requireActivity())) {
                                    callAsyncGetPosts()
                                    addLoadMore()
                                    isLoading = true
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * The scroll view stays hidden until setInterestData shows it after the interests arrive.
     */
    private fun loadInterestData() {
        setProgressBarVisible(true)
        setEmptyView(false)
        svMain.visibility = View.GONE
        callAsyncGetInterestData()
    }

    private fun callAsyncGetInterestData() {
        // When offline, no request is made and the empty view appears only if no interests were
        // loaded before.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            if (asyncGetInterestList == null || asyncGetInterestList!!.status
                    == AsyncTask.Status.FINISHED
            ) {
                asyncGetInterestList = AsyncGetInterestList()
                asyncGetInterestList!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            setProgressBarVisible(false)
            if (interestModels.size == 0) {
                setEmptyView(true)
            }
        }
    }

    /**
     * Every interest change or fresh load restarts paging from the first page.
     */
    private fun loadPostData() {
        nextPage = 1
        setEmptyView(false)
        callAsyncGetPosts()
    }

    private fun callAsyncGetPosts() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            if (asyncGetPosts == null || asyncGetPosts!!.status == AsyncTask.Status.FINISHED) {
                asyncGetPosts = AsyncGetPosts()
                asyncGetPosts!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            setProgressBarVisible(false)
            if (images.size == 0) {
                // An empty list shows the empty view only when the first page was wanted, not when
                // a later page failed.
                setEmptyView(nextPage == 1)
            }
        }
    }

    /**
     * Removing the placeholder notifies the adapter at once.
     */
    private fun removeLoadMore() {
        if (images.contains(loadMoreModel)) {
            images.remove(loadMoreModel)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun addLoadMore() {
        if (!images.contains(loadMoreModel)) {
            images.add(loadMoreModel)
            // The notify is posted to the current thread's looper, so it runs after the scroll
            // callback that added the placeholder returns.
            Handler().post{ adapter!!.notifyDataSetChanged() }
        }
    }

    override fun reloadData() {}

    override fun onClick(v: View?) {
        super.onClick(v)
        // A tap within MAX_CLICK_INTERVAL milliseconds of the last accepted one is ignored.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // The non-null assertion throws if a null view is passed.
        when (v!!.id) {
            R.id.tvTitle -> addFragment(R.id.containerHome, this, SearchUserFragment(), true, false)
        }
    }

    /**
     * Handles taps from both adapters: a post image opens its comments, while an interest cell
     * selects that interest.
     */
    override fun onItemClick(position: Int, view: View) {
        when (view.id) {
            R.id.iv_main -> {
                launchComments(images[position].id)
            }
            R.id.rlInterestMain -> {
                // An interest tap highlights the cell, hides the celebrity section and separator,
                // and reloads posts for the chosen id.
                interestsAdapter!!.setSelection(position)
                interestsAdapter!!.notifyDataSetChanged()
                requireView().findViewById<View>(R.id.view_sepretor).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.containerSearchCelebs).visibility = View.GONE
                selected_interestId = interestModels[position].id
                isInterstSelect = true
                setProgressBarVisible(true)
                loadPostData()
            }
        }
    }

    override fun onFollowUnFollow() {

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads celebrities when the fragment becomes visible again and the stored follow flag
        // is set; the flag is not reset here.
        if (!hidden && Preference.getInstance().isFollowClicked) {
            celebListHorizontalFragment.loadCelebsData()
        }
    }

    /**
     * Its fields are written on the background thread and read in onPostExecute on the main
     * thread.
     */
    private inner class AsyncGetInterestList : AsyncTask<Void?, Void?, Void?>() {
        private var message: String? = null
        private var status = 0
        private var tempModels: List<InterestData>? = null
        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                // userId is sent as text, so a null id would become the string "null".
                val response = WSUtils.client!!.interestList(userId.toString()).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = data
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else {
                    // The logout response code shows the server message and then logs the user
                    // out, only while the fragment is still attached.
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        activity?.runOnUiThread {
                            if (isAdded) {
                                AlertManager.showSnackBar(activity, view, true, response.message())
                                logout()
                            }
                        }
                    } else {
                        activity?.runOnUiThread { if (isAdded) handleErrorBody(response, requireActivity(), requireView()) }
                    }
                }
            } catch (ex: Exception) {
                // Any exception, including one from a missing body, is only printed; status stays
                // 0 and tempModels null, which setInterestData treats as a failure.
                ex.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // These three steps run in order even when the request failed, so the celebrity list
            // and the posts request still start.
            setInterestData(tempModels, status, message)
            setCelebsListData()
            loadPostData()
        }
    }

    /**
     * Reads settings.message from the JSON error body; if the body is not JSON or has no settings
     * object, the exception's own message is shown instead.
     */
    fun handleErrorBody(response: Response<InterestListResponse>, activity: Activity, view: View) {
        try {
            val jsonObj = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(
                    activity,
                    view,
                    true,
                    jsonObj.optJSONObject("settings").optString("message")
            )
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * The fragment may be detached by the time the task finishes, so nothing is touched then.
     */
    private fun setInterestData(tempModels: List<InterestData>?, status: Int, message: String?) {
        if (!isAdded) {
            return
        }
        setProgressBarVisible(false)
        if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.size > 0) {
            // Loaded interests are appended to any already held.
            this.interestModels.addAll(tempModels)
        } else {
            AlertManager.showSnackBar(activity, view, true, message)
        }
        interestsAdapter!!.notifyDataSetChanged()
        if (interestModels.size == 0) {
            setEmptyView(true)
        } else {
            setEmptyView(false)
        }
        svMain.visibility = View.VISIBLE
    }

    fun setCelebsListData() {
        if (!isAdded) {
            return
        }
        // The non-null assertion throws if no listener was supplied through the setter.
        celebListHorizontalFragment.setOnFollowHorizontalCelebsListner(followHorizontalCelebsListner!!)
        celebListHorizontalFragment.setOnFollowHorizontalCelebsListner(this)
        celebListHorizontalFragment.setOnFollowListener(this)
        // Puts the celebrity fragment into containerSearchCelebs using this fragment's child
        // manager.
        replaceFragment(R.id.containerSearchCelebs, childFragmentManager, celebListHorizontalFragment, true, false)
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_search
    }

    /**
     * Called back from the celebrity fragment after a follow change, and reloads its list.
     */
    override fun onFollowHorizontalCelebs() {
        celebListHorizontalFragment.loadCelebsData()
    }

    fun setOnFollowHorizontalCelebsListnerSerach(followHorizontalCelebsListner: CelebListHorizontalFragment.OnFollowUnFollowCelebs) {
        this.followHorizontalCelebsListner = followHorizontalCelebsListner
    }

    /**
     * Captures selected_interestId when the task is created, while nextPage is read when
     * doInBackground runs.
     */
    private inner class AsyncGetPosts : AsyncTask<Void?, Void?, Void?>() {
        private var status = 0
        private var message: String? = null
        private var tempModels: List<Posts>? = null
        // The interest this page is for
        private val interestId = selected_interestId
        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                val headers = WSUtils.headers
                // The search client is sent the shared headers, the captured interest id and the
                // outer nextPage.
                val response = WSUtils.getSearchClient()!!.getSearchInterestPostList(headers, interestId!!, nextPage)
                        .execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = response.body()!!.data.data
                        // When the server reports current page 2 of last page 5, nextPage becomes
                        // 3; on the last page it stays put, and the scroll check stops paging.
                        current_page = data.current_page
                        last_page = data.last_page
                        if (current_page < last_page) {
                            nextPage += 1
                        }
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else {
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        activity?.runOnUiThread {
                            if (isAdded) {
                                AlertManager.showSnackBar(activity, view, true, response.message())
                                logout()
                            }
                        }
                    } else {
                        activity?.runOnUiThread { if (isAdded) handlePostErrorBody(response, requireActivity(), requireView()) }
                    }
                }
            } catch (ex: java.lang.Exception) {
                // Exceptions are only printed; status stays 0, so setData neither appends nor
                // clears and just hides the progress indicator.
                ex.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // A page for an interest no longer picked is dropped, and the picked one is asked for
            // once this task has finished.
            if (interestId != selected_interestId) {
                // Posting delays the retry until after AsyncTask marks this task FINISHED, which
                // happens only after onPostExecute returns; calling loadPostData directly would
                // see this task still running and be skipped.
                Handler().post { if (isAdded) loadPostData() }
                return
            }
            // nextPage here is the outer field, already advanced in doInBackground.
            setData(tempModels, nextPage, status)
        }
    }

    fun handlePostErrorBody(response: Response<PostResponse>, activity: Activity, view: View) {
        try {
            val jsonObj = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(
                    activity,
                    view,
                    true,
                    jsonObj.optJSONObject("settings").optString("message")
            )
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    private fun setData(tempModels: List<Posts>?, nextPage: Int, status: Int) {
        if (!isAdded) {
            return
        }
        // Clears the loading state and the placeholder before new items are added, so the
        // placeholder never ends up mid-list.
        setProgressBarVisible(false)
        isLoading = false
        removeLoadMore()
        // The first answer for a newly chosen interest replaces the old posts, even when it has
        // none, instead of being appended. The flag is dropped right away, so later pages append.
        if (status == WSConstants.WS_STATUS_SUCCESS && isInterstSelect) {
            images.clear()
            isInterstSelect = false
        }
        if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.isNotEmpty()) {
            images.addAll(tempModels)
            // Assigns the value just passed in from the outer field.
            this.nextPage = nextPage
        } else if (status == WSConstants.WS_STATUS_FAIL && isInterstSelect) {
            // Only a newly chosen interest's failed first page drops the posts shown; a failed
            // later page keeps them.
            images.clear()
        }
        adapter!!.notifyDataSetChanged()
        // The empty view follows the merged list, so a failed later page with posts already shown
        // keeps it hidden.
        if (images.size == 0) {
            setEmptyView(true)
        } else {
            setEmptyView(false)
        }
    }

    /**
     * Opens CommentsFragment for the given post id, passed under BUNDLE_ID, added over
     * containerHome.
     */
    fun launchComments(postId: Int) {
        val bundle = Bundle()
        bundle.putInt(Constants.BUNDLE_ID, postId)
        val commentsFragment = CommentsFragment()
        commentsFragment.setArguments(bundle)
        addFragment(R.id.containerHome, this, commentsFragment, true, false)
    }
}
