/*
 * Shows a paged list of the users one account follows, and lets the user follow or unfollow rows
 * in place. initializeComponent reads which user and which screen mode to use, wires up the
 * RecyclerView and calls loadData. loadData resets paging and launches AsyncGetFollowingList,
 * whose onPostExecute hands the page to setData on the main thread. Scrolling near the end asks
 * for the next page while current_page is below last_page and no fetch is running. Follow clicks
 * go through onItemClick, sometimes gated by CheckForSubscriptionUtil, and end in
 * callFollowUnfollowCelebs, whose callback flips or removes the row and notifies a registered
 * listener.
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
import com.pritator.adapter.FollowingAdapter
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.following_follower_list.Following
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

class FollowingFragment : BaseFragment(), FollowingAdapter.OnItemClick, CheckForSubscriptionUtil.OnSubscriptionTaken {

    /**
     * Time of the last accepted click, compared against Constants.MAX_CLICK_INTERVAL in onClick to
     * drop rapid repeats.
     */
    private var lastClickedTime: Long = 0
    private var adapter: FollowingAdapter? = null
    /**
     * Backing list shared with the adapter by reference; every change to it is followed by a
     * notify call on the adapter.
     */
    private var followingModels: ArrayList<Following>? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Set true when a scroll starts a page fetch and back to false in setData; onScrolled reads it
     * with !!, so setData must have run before paging by scroll.
     */
    private var isLoading: Boolean? = null
    /**
     * Page number sent with the next request; loadData resets it to 1 and the background task
     * raises it while more pages remain.
     */
    private var nextPage: Int = 0
    /**
     * Taken from the last successful response; onScrolled pages only while current_page <
     * last_page, e.g. 2 of 5 keeps paging, 5 of 5 stops.
     */
    private var current_page: Int = 0
    private var last_page: Int = 0
    private var loadMoreModel: Following? = null
    /**
     * The running or last page task; a new one starts only once this one is FINISHED, so at most
     * one page request is in flight.
     */
    private var asyncGetFollowingList: AsyncGetFollowingList? = null
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var userId: Int = 0
    /**
     * Screen mode from the arguments; FROM_CELEBS_DETAIL toggles follow state on a row, while any
     * other value treats the button as unfollow and removes the row.
     */
    private var from : Byte = 0
    /**
     * Optional listener told after each successful follow or unfollow; set through
     * setOnFollowListener.
     */
    private var mOnFollowUnFollowCelebs: OnFollowUnFollowCelebs ? = null

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_following
    }

    override fun reloadData() {
        loadData()
    }

    override fun initializeComponent(view: View) {

        // With arguments, the list is for the user id passed in; otherwise it is for the signed-in
        // user stored in Preference.
        if(arguments != null)
        {
            userId = arguments!!.getString(Constants.POST_USER_ID, "").toInt()
            // Mode defaults to FROM_CELEBS_DETAIL when the argument is absent.
            from = arguments!!.getByte(Constants.FROM, Constants.FROM_CELEBS_DETAIL)
        } else {
            userId = Preference.getInstance()[Preference.PREFERENCE_USER_ID, 0]
        }

        setTitle(getString(R.string.following))
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))

        followingModels = ArrayList()
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).layoutManager = layoutManager
        // The adapter gets the same list instance, so later clear, addAll and remove calls on
        // followingModels show up after notifyDataSetChanged.
        adapter = FollowingAdapter(activity!!, followingModels!!, this, from)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).addOnScrollListener(onScrollListener)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvFollowing).isNestedScrollingEnabled = true

        loadData()
    }

    private fun loadData() {
        // Paging restarts from the first page, so the rows shown are dropped.
        nextPage = 1
        followingModels!!.clear()
        adapter!!.notifyDataSetChanged()
        setEmptyView(false)
        callAsyncGetFollowingData()
    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A fetch starts only when all checks pass: more pages remain, the previous task has
            // finished, no load is flagged, Util.needLoadMore says the list is near its end, and
            // the network is up.
            if (current_page < last_page) {
                if (asyncGetFollowingList != null && asyncGetFollowingList!!.status == AsyncTask.Status.FINISHED) {
                    if (!isLoading!! && Util.needLoadMore(layoutManager!!)) {
                        if (NetworkUtils.isNetworkAvailable(activity!!)) {
                            callAsyncGetFollowingData()
                            addLoadMore()
                            isLoading = true
                        }
                    }
                }
            }
        }

    }

    private fun callAsyncGetFollowingData() {
        // When offline, the spinner is hidden and the empty view shows only if nothing is listed
        // yet, so rows already loaded stay visible.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            // Returns silently while a previous task is pending or running.
            if (asyncGetFollowingList != null && asyncGetFollowingList!!.status != AsyncTask.Status.FINISHED) return
            asyncGetFollowingList = AsyncGetFollowingList()
            asyncGetFollowingList!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            setProgressBarVisible(false)
            if (followingModels!!.size == 0) {
                setEmptyView(true)
            }
        }
    }

    /**
     * Runs the blocking Retrofit call on the thread pool and keeps the outcome in its own fields;
     * only onPostExecute, on the main thread, passes them on to the fragment.
     */
    private inner class AsyncGetFollowingList : AsyncTask<Void, Void, Void>(){

        private var tempModels: List<Following>? = null
        /**
         * Server status from the response settings; it stays 0 when the request is unsuccessful or
         * throws.
         */
        private var status: Int = 0
        private var message: String? = null

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val headers = WSUtils.headers
                val response = WSUtils.client!!.getUserFollowingList(headers, userId, nextPage).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val followingListData = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = followingListData.following_list
                        // These paging fields are written on the worker thread and read by
                        // onScrolled on the main thread.
                        current_page = followingListData.current_page
                        last_page = followingListData.last_page
                        // Advances only while pages remain, e.g. page 1 of 3 moves nextPage to 2,
                        // while page 3 of 3 leaves it unchanged.
                        if(current_page < last_page) nextPage = nextPage + 1
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // The logout code shows the server's message and then logs out, but only while
                    // the fragment is still attached.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        }
                    }
                } else {
                    // Any other HTTP error has its error body parsed on the main thread by
                    // handleErrorBody.
                    activity?.runOnUiThread { if (isAdded) handleErrorBody(response, activity!!, view!!) }
                }
            } catch (e: Exception) {
                // An exception leaves tempModels null, so setData adds nothing and only clears the
                // loading state.
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // nextPage here is the fragment's own field, which setData writes back unchanged.
            setData(tempModels, nextPage, status)
        }
    }

    /**
     * Ignored once the fragment is detached. The spinner, loading flag and footer are cleared on
     * every result, success or not, so paging can be tried again. Rows are appended only for a
     * successful non-empty page, and the empty view follows the final list size.
     */
    private fun setData(tempModels: List<Following>?, nextPage: Int, status : Int) {
        if (isAdded) {
            setProgressBarVisible(false)
            isLoading = false
            removeLoadMore()
            if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.size > 0) {
                followingModels!!.addAll(tempModels)
                this@FollowingFragment.nextPage = nextPage
            }  else Log.e(TAG, "else")
            adapter!!.notifyDataSetChanged()
            if (followingModels!!.size == 0) {
                setEmptyView(true)
            } else setEmptyView(false)
        }
    }

    private fun removeLoadMore(){
        // Guarded by contains, so calling it when no footer row is present does nothing.
        if (followingModels!!.contains(loadMoreModel)){
            followingModels!!.remove(loadMoreModel)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun addLoadMore(){
        if (followingModels!!.contains(loadMoreModel)){
            followingModels!!.add(loadMoreModel!!)
            Handler().post(object : Runnable{
                override fun run() {
                    adapter!!.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Returns the same listener instance that initializeComponent attaches to rvFollowing.
     */
    internal fun getOnScrollListener() : RecyclerView.OnScrollListener {
        return onScrollListener
    }

    /**
     * Reads the JSON error body and shows settings.message; a missing body, invalid JSON or a
     * missing settings object ends in the catch, which shows the exception's message instead.
     */
    fun handleErrorBody(response: Response<FollowingListData>, activity: Activity, view: View){
        try {
            val errorString = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorString)
            AlertManager.showSnackBar(activity, view, true, jsonObject.optJSONObject("settings").optString("message"))
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e : Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        // Clicks within MAX_CLICK_INTERVAL ms of the last accepted one are dropped; the time is
        // recorded only for accepted clicks.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) return
        lastClickedTime = SystemClock.elapsedRealtime()

        when (v!!.id) {

        }
    }

    /**
     * Only the follow button is handled. In the celebrity-detail mode the request flips the row's
     * current state (following gives status 0, not following gives 1) and is sent only if
     * isSubscribedUser returns true; in other modes the status is 0.
     */
    override fun onItemClick(position: Int, view: View) {
        when(view.id){
            R.id.row_btnFollow ->{
                followUnfollowReqModel = FollowUnfollowReqModel()
                followUnfollowReqModel!!.following_id = followingModels!![position].id

                if (from == Constants.FROM_CELEBS_DETAIL) {

                    // When this returns false nothing is sent here; onSubscriptionTaken is the
                    // path that sends a follow with the same id and position.
                    if (CheckForSubscriptionUtil.isSubscribedUser(activity!!, this, followingModels!![position].is_following, this, position, followingModels!![position].id)) {
                        Log.e(TAG, "Do follow in FollowingFragment")
                        if (followingModels!![position].is_following) followUnfollowReqModel!!.status = 0 else followUnfollowReqModel!!.status = 1
                        if (NetworkUtils.isOnline(activity, true, true, true)) callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
                    } else {
                        Log.e(TAG, "Do nothing")
                    }
                } else {
                    followUnfollowReqModel!!.status = 0
                    if (NetworkUtils.isOnline(activity, true, true,true))callFollowUnfollowCelebs(followUnfollowReqModel!!,position)
                }
            }
        }
    }

    /**
     * Sends the request asynchronously, and both callbacks return early once the fragment is
     * detached. On success in the celebrity-detail mode the captured row's is_following flips;
     * otherwise the row is removed. The empty view is then updated, KEY_IS_FOLLOW_CLICKED is saved
     * as true, and the listener, if set, is notified.
     */
    private fun callFollowUnfollowCelebs(followUnfollowReqModel: FollowUnfollowReqModel, position: Int) {
        // The row is kept by reference: removing another row before this answer arrives shifts
        // the positions.
        val following = followingModels!![position]
        WSUtils.client!!.follwUnfollowCelebs(WSUtils.headers, followUnfollowReqModel).enqueue(object :
            Callback<SuccessModel> {
            override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {

                if (!isAdded) return

                dismissProgressDialog()

                if (response.isSuccessful) {

                    val status = response.body()!!.settings.status
                    val msg = response.body()!!.settings.message

                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        if (from == Constants.FROM_CELEBS_DETAIL) {
                            following.is_following = !following.is_following
                            adapter!!.notifyDataSetChanged()
                        } else {
                            followingModels!!.remove(following)
                            adapter!!.notifyDataSetChanged()
                        }

                        // Removal can empty the list; e.g. unfollowing the only row shows the
                        // empty view.
                        if (followingModels!!.size == 0) setEmptyView(true) else setEmptyView(false)

                        Preference.getInstance().save(Preference.KEY_IS_FOLLOW_CLICKED, true)
                        if (mOnFollowUnFollowCelebs != null) {
                            mOnFollowUnFollowCelebs!!.onFollowUnFollow()
                        }

                    } else {
                        AlertManager.showSnackBar(activity, view, true, msg)
                    }

                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleFollowErrorBody(response, activity!!, view!!)
                }
            }

            // Network failures show a generic message and leave the row unchanged.
            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {

                if (!isAdded) return

                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Same parsing as handleErrorBody, typed for the follow response.
     */
    fun handleFollowErrorBody(response: Response<SuccessModel>, activity: Activity, view: View){
        try {
            val errorString = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorString)
            AlertManager.showSnackBar(activity, view, true, jsonObject.optJSONObject("settings").optString("message"))
            Log.e(TAG, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e : Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    fun setOnFollowListener(followListener: OnFollowUnFollowCelebs) {
        this.mOnFollowUnFollowCelebs = followListener
    }

    /**
     * Runs after a subscription is taken and sends a follow (status 1) for the given user at the
     * given position. With a null position nothing is sent, and with a null id following_id keeps
     * the model's default.
     */
    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        followUnfollowReqModel = FollowUnfollowReqModel()
        if (followinUserId != null) followUnfollowReqModel!!.following_id = followinUserId.toInt()
        followUnfollowReqModel!!.status = 1

        if (NetworkUtils.isOnline(activity, true, true,true) && position != null)callFollowUnfollowCelebs(followUnfollowReqModel!!,position)
    }
}
