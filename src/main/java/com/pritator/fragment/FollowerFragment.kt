/*
 * Shows a paged list of a user's followers in a RecyclerView and lets the viewer follow or
 * unfollow each one. initializeComponent chooses the user id and calls loadData, which resets
 * paging and starts AsyncGetFollowerList. That task fetches page nextPage off the main thread and
 * hands its result to setData, which appends rows and updates the empty view. The scroll listener
 * asks for the next page near the end of the list, and shares nextPage, current_page, last_page
 * and isLoading with the task. Follow clicks pass a subscription check, then
 * callFollowUnfollowCelebs flips the row's is_following on success and tells an optional listener.
 */
package com.pritator.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.adapter.FollowerAdapter
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.following_follower_list.Follower
import com.pritator.model.following_follower_list.FollowingListData
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowerFragment : BaseFragment(), FollowerAdapter.OnItemClick, CheckForSubscriptionUtil.OnSubscriptionTaken {

    /**
     * The latest page task, kept so that callAsyncGetFollowerData and the scroll listener can
     * check its status and start a new fetch only after it has finished.
     */
    private var asyncGetFollowerList: AsyncGetFollowerList? = null
    /**
     * The same list instance is handed to the adapter, so rows change only through this list
     * followed by notifyDataSetChanged.
     */
    private var followerModels: ArrayList<Follower>? = null
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var adapter: FollowerAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var loadMoreModel: Follower? = null
    private var isLoading = false
    /**
     * last_page and current_page are written from the server response on a background thread;
     * nextPage is the page number the next request sends.
     */
    private var last_page: Int = 0
    private var nextPage: Int = 0
    private var current_page: Int = 0
    private var lastClickedTime: Long = 0
    private var userId: Int = 0
    private var mOnFollowUnFollowCelebs: OnFollowUnFollowCelebs? = null

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_following
    }

    override fun reloadData() {
        loadData()
    }

    override fun initializeComponent(view: View) {
        setTitle(getString(R.string.single_follower))
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))

        followerModels = ArrayList()
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).layoutManager = layoutManager
        // Uses the list created just above, which requires that followerModels is set before the
        // adapter is built.
        adapter = FollowerAdapter(activity!!, followerModels!!, this)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).addOnScrollListener(onScrollListener)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).isNestedScrollingEnabled = true

        if (arguments != null) {
            // The argument arrives as a string and is parsed. toInt throws on non-numeric text,
            // and !! throws if arguments exist without this key.
            userId = arguments?.getString(Constants.POST_USER_ID)!!.toInt()
        } else {
            // Falls back to the stored user id, or 0 if none is saved.
            userId = Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)
        }
        loadData()
    }

    internal val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Paging stops once the server's page reaches its last page. For example, current_page
            // 3 and last_page 3 make no further request.
            if (current_page < last_page) {
                // Needs an earlier task that has finished, so scrolling cannot start the first
                // load. isLoading blocks repeats until setData clears it.
                if (asyncGetFollowerList != null && asyncGetFollowerList!!.status == AsyncTask.Status.FINISHED && !isLoading && Util.needLoadMore(layoutManager!!)) {
                    if (NetworkUtils.isNetworkAvailable(activity!!)) {
                        callAsyncGetFollowerData()
                        addLoadMore()
                        isLoading = true
                    }
                }
            }
        }
    }

    private fun loadData() {
        // Paging restarts from the first page, so the rows shown are dropped.
        nextPage = 1
        followerModels!!.clear()
        adapter!!.notifyDataSetChanged()
        setEmptyView(false)
        callAsyncGetFollowerData()
    }

    private fun callAsyncGetFollowerData() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            // Returns early if a fetch is still pending or running, so a reload during a fetch
            // starts no second request.
            if (asyncGetFollowerList != null && asyncGetFollowerList!!.status != AsyncTask.Status.FINISHED) {
                return
            }
            asyncGetFollowerList = AsyncGetFollowerList()
            asyncGetFollowerList!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // When offline, the empty view appears only if there are no rows to show.
            setProgressBarVisible(false)
            if (followerModels!!.isEmpty()) {
                setEmptyView(true)
            }
        }
    }

    private inner class AsyncGetFollowerList : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Stays null unless a successful response assigns it, so setData adds nothing after any
         * failure.
         */
        private var tempModels: List<Follower>? = null
        private var status = 0
        private var message: String? = null

        override fun doInBackground(vararg param: Void?): Void? {
            try {
                // A blocking call, which is allowed because this runs on a worker thread. It asks
                // for page nextPage of userId's followers.
                val response = WSUtils.client!!.getFollowerList(WSUtils.headers, userId, nextPage).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings!!.status
                    message = response.body()!!.settings!!.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = data!!.follower_list
                        // Example: page 1 of 4 moves nextPage to 2. Page 4 of 4 leaves nextPage at
                        // 4.
                        current_page = data.current_page!!
                        last_page = data.last_page!!
                        if (current_page < last_page) {
                            nextPage++
                        }
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // Checks isAdded because the fragment may have detached while the request ran.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handleErrorBody(response, activity!!, view!!) }
                }
            } catch (e: Exception) {
                // Errors, including a !! on a missing body field, are caught here. onPostExecute
                // still runs, and setData gets whatever fields were set before the throw.
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Runs on the main thread, so setData can touch views and the adapter.
            setData(tempModels, nextPage, status, message)
        }
    }

    /**
     * The parameter nextPage shadows the field and writes back the value the task has already
     * advanced.
     */
    private fun setData(tempModels: List<Follower>?, nextPage: Int, status: Int, message: String?) {

        // If the fragment is no longer attached, the result is dropped, and isLoading is not
        // cleared.
        if (isAdded) {
            setProgressBarVisible(false)
            isLoading = false
            // The placeholder row comes out before new rows are appended, so it never sits in the
            // middle of the list.
            removeLoadMore()

            // A failed or empty page leaves the list unchanged, but the adapter is still refreshed
            // below.
            if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.isNotEmpty()) {
                followerModels!!.addAll(tempModels)
                this.nextPage = nextPage
            } else {
                Log.e(TAG, "else")
            }
            adapter!!.notifyDataSetChanged()
            if (followerModels!!.isEmpty()) {
                setEmptyView(true)

            } else {
                setEmptyView(false)
            }

        }

    }

    /**
     * Reads the error body as JSON and shows settings.message. If "settings" is missing,
     * optJSONObject returns null and the next call throws, so the catch shows the exception
     * message instead.
     */
    fun handleErrorBody(response: Response<FollowingListData>, activity: Activity, view: View) {
        try {
            val obj = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(activity, view, true, obj.optJSONObject("settings").optString("message"))
            Log.e(TAG, obj.optJSONObject("settings").optString("message"))

        } catch (e: Exception) {

            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Changes the list and refreshes the adapter only when the placeholder row is actually
     * present.
     */
    private fun removeLoadMore() {
        if (followerModels!!.contains(loadMoreModel)) {
            followerModels!!.remove(loadMoreModel)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun addLoadMore() {
        if (followerModels!!.contains(loadMoreModel)) {
            followerModels!!.add(loadMoreModel!!)
            // The refresh is posted to the main looper instead of run inline, because this is
            // reached from onScrolled while the RecyclerView is mid-scroll.
            Handler().post { adapter!!.notifyDataSetChanged() }
        }
    }


    override fun onClick(v: View?) {
        super.onClick(v)

        // ignore clicks that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        // Only accepted clicks update the timestamp, so a burst of fast taps is measured from the
        // first tap.
        lastClickedTime = SystemClock.elapsedRealtime()
        v!!.id
    }

    override fun onItemClick(position: Int, view: View) {
        when (view.id) {

            R.id.row_btnFollow -> {

                // Passes this fragment both as the host and as the OnSubscriptionTaken callback,
                // together with the row's follow state and id. When the check returns false,
                // nothing is sent from here.
                if (CheckForSubscriptionUtil.isSubscribedUser(
                                activity!!,
                                this,
                                followerModels!![position].is_following,
                                this, position,
                                followerModels!![position].id
                        )) {
                    Log.e(TAG, "Do follow in FollowerFragment")
                    // following_id and status are overwritten below for this row.
                    followUnfollowReqModel = FollowUnfollowReqModel(0, 1, null)
                    followUnfollowReqModel!!.following_id = followerModels!![position].id
                    // The request inverts the current state: a row already followed sends 0, any
                    // other row sends 1. The !! throws if is_following is null.
                    if (followerModels!![position].is_following!!) {
                        followUnfollowReqModel!!.status = 0
                    } else {
                        followUnfollowReqModel!!.status = 1
                    }
                    if (NetworkUtils.isOnline(activity, true, true, true)) {
                        callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
                    }
                } else {
                    Log.e(TAG, "Do nothing")
                }
            }
        }
    }

    /**
     * Retrofit delivers enqueue callbacks on the Android main thread. position indexes
     * followerModels as it stands when the response arrives.
     */
    private fun callFollowUnfollowCelebs(followUnfollowReqModel: FollowUnfollowReqModel, position: Int) {
        WSUtils.client!!
                .follwUnfollowCelebs(WSUtils.headers, followUnfollowReqModel)
                .enqueue(object : Callback<SuccessModel> {
                    override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {

                        // Stops when the fragment has detached, so activity, view and the adapter
                        // are not used after that.
                        if (!isAdded) {
                            return
                        }

                        dismissProgressDialog()

                        if (response.isSuccessful) {
                            val status = response.body()!!.settings!!.status
                            val message = response.body()!!.settings!!.message
                            if (status == WSConstants.WS_STATUS_SUCCESS) {
                                // Flips the local flag instead of reloading the list, so only the
                                // in-memory row changes.
                                followerModels!![position].is_following = !followerModels!![position].is_following!!
                                adapter!!.notifyDataSetChanged()
                                // Records that a follow change happened, for readers of this
                                // preference key.
                                Preference.getInstance().save(Preference.KEY_IS_FOLLOW_CLICKED, true)
                                if (mOnFollowUnFollowCelebs != null) {
                                    mOnFollowUnFollowCelebs!!.onFollowUnFollow()
                                }

                            } else {
                                AlertManager.showSnackBar(activity, view, true, message)
                            }
                        } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        } else {
                            // view!! is reached only after the isAdded check above.
                            handleFollowErrorBody(response, activity!!, view!!)
                        }
                    }

                    override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                        if (!isAdded) {
                            return
                        }

                        dismissProgressDialog()
                        AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
                    }
                })
    }

    /**
     * Same parsing and fallback as handleErrorBody, for SuccessModel responses.
     */
    fun handleFollowErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val obj = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(activity, view, true, obj.optJSONObject("settings").optString("message"))
            Log.e(TAG, obj.optJSONObject("settings").optString("message"))

        } catch (e: Exception) {

            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * The stored listener is called after each successful follow or unfollow.
     */
    fun setOnFollowListener(followListener: OnFollowUnFollowCelebs) {
        this.mOnFollowUnFollowCelebs = followListener
    }

    /**
     * Always sends a follow (status 1), whatever the row's state. A null position sends nothing,
     * and a null id leaves following_id at its constructor value.
     */
    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        followUnfollowReqModel = FollowUnfollowReqModel(0, 1, null)
        if (followinUserId != null) {
            followUnfollowReqModel!!.following_id = followinUserId
        }
        followUnfollowReqModel!!.status = 1
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            if (position != null) {
                callFollowUnfollowCelebs(followUnfollowReqModel!!, position.toInt())
            }
        }
    }
}
