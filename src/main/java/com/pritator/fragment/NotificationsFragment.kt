/*
 * Shows the user's notifications as a paged RecyclerView list and marks them read on the server.
 * loadData resets to page 1 and calls callAsyncGetData, which starts an AsyncGetNotifications task
 * unless one is still running. The task fetches page nextPage, records current_page and last_page,
 * and hands the rows to setData on the main thread, which appends them and toggles the empty view.
 * Scrolling near the end requests the next page while current_page < last_page and shows a loading
 * row that setData removes. Tapping "mark all as read" or an unread row calls
 * callReadNotification, which updates the adapter and broadcasts the unread count.
 */
package com.pritator.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.adapter.NotificationAdapter
import com.pritator.model.notifications.Notification
import com.pritator.model.notifications.NotificationReadResponse
import com.pritator.model.notifications.NotificationResponse
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Util
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import kotlinx.android.synthetic.main.fragment_notifications.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class NotificationsFragment : BaseFragment(), NotificationAdapter.OnItemClick {

    private lateinit var adapter: NotificationAdapter
    /**
     * The same list instance is handed to the adapter, so it is only mutated in place (clear, add,
     * remove) and never reassigned after initializeComponent builds the adapter.
     */
    private var notificationModels: ArrayList<Notification> = ArrayList()
    /**
     * Set to true when a scroll-triggered page request starts and back to false in setData, so one
     * scroll burst requests one page.
     */
    private var isLoading: Boolean? = null
    /**
     * A single shared instance marks the loading row, so contains/remove find it by identity and
     * it is added at most once.
     */
    private var loadMoreModel: Notification? = null
    /**
     * current_page and last_page come from the last successful response; nextPage is the page the
     * next request asks for. Example: a response with current_page 1 and last_page 3 sets nextPage
     * to 2; once page 3 arrives, current_page equals last_page, nextPage is not advanced and
     * scrolling stops requesting.
     */
    private var current_page: Int = 0
    private var last_page: Int = 0
    private var nextPage = 0


    private var layoutManager: LinearLayoutManager? = null
    private var asyncGetNotifications: AsyncGetNotifications? = null


    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime, used to drop rapid repeat
     * clicks.
     */
    private var lastClickedTime: Long = 0
    override fun reloadData() {
        loadData()
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_notifications
    }


    /**
     * The adapter must exist before loadData runs, because loadData calls
     * adapter.notifyDataSetChanged on the lateinit field.
     */
    override fun initializeComponent(view: View?) {
        tvSkip.visibility = View.VISIBLE
        tvSkip.text = getString(R.string.mark_all_as_read)
        tvTitle.setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))
        setTitle(getString(R.string.lbl_notifications))
        tvSkip.setOnClickListener(this)
        notificationModels = ArrayList()
        loadMoreModel = Notification()
        loadMoreModel!!.viewType = Constants.VIEW_TYPE_LOADING //Model used as the loading row at the end of the list

        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvNotifications.layoutManager = layoutManager
        adapter = NotificationAdapter(activity!!, notificationModels, this)
        rvNotifications.addOnScrollListener(onScrollListener)
        rvNotifications.adapter = adapter
        rvNotifications.setHasFixedSize(true)
        rvNotifications.isNestedScrollingEnabled = false
        loadData()
    }

    internal val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (current_page < last_page) {
                // Requiring an existing finished task means no scroll request fires before the
                // first page completes, and never while another fetch is in flight.
                if (asyncGetNotifications != null && asyncGetNotifications!!.status == AsyncTask.Status.FINISHED) {
                    if (!(isLoading!!) && Util.needLoadMore(layoutManager!!)) {
                        if (NetworkUtils.isNetworkAvailable(activity!!)) {
                            callAsyncGetData()
                            // The loading row is appended after the request starts; setData
                            // removes it whatever the outcome.
                            addLoadMore()
                            isLoading = true
                        }
                    }
                }
            }
        }
    }

    private fun loadData() {
        // Restarts paging at page 1, dropping the rows shown, and hides the empty view while the
        // first page loads.
        nextPage = 1
        // Cleared in place so the adapter, which holds this same list, sees the reset.
        notificationModels.clear()
        adapter.notifyDataSetChanged()
        setProgressBarVisible(true)
        setEmptyView(false)
        callAsyncGetData()
    }

    /**
     * An AsyncTask instance can run only once, so each request builds a new one; a request made
     * while the previous task is pending or running is silently dropped. THREAD_POOL_EXECUTOR lets
     * it run alongside other AsyncTasks instead of queuing behind them. When offline, the spinner
     * is hidden and the empty view shown only if no rows are loaded yet.
     */
    private fun callAsyncGetData() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            if (asyncGetNotifications != null) {
                if (asyncGetNotifications!!.status != AsyncTask.Status.FINISHED) {
                    return
                }
            }
            asyncGetNotifications = AsyncGetNotifications()
            asyncGetNotifications!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            setProgressBarVisible(false)
            if (notificationModels.size == 0) {
                setEmptyView(true)
            }
        }
    }

    private fun removeLoadMore() {
        if (notificationModels.contains(loadMoreModel)) {
            notificationModels.remove(loadMoreModel)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The notify is posted to the main looper rather than called directly, because this runs from
     * inside onScrolled and the adapter change is deferred until the scroll callback has returned.
     */
    private fun addLoadMore() {
        if (!notificationModels.contains(loadMoreModel)) {
            notificationModels.add(loadMoreModel!!)
            Handler().post { adapter.notifyDataSetChanged() }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)

        // A click arriving sooner than Constants.MAX_CLICK_INTERVAL after the last accepted one is
        // ignored; only accepted clicks move the timestamp.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        when (view!!.id) {

            R.id.tvSkip -> {
                if (NetworkUtils.isOnline(activity, true, true, true))
                    callReadNotification(WSConstants.WS_PARAM_ALL_NOTIFICATION)
            }
        }
    }


    /**
     * Runs the page request synchronously on a background thread and reads and writes the
     * fragment's nextPage, current_page and last_page from there. If the request fails or throws,
     * tempModels stays null and status keeps its initial 0, so setData only clears the loading
     * state.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class AsyncGetNotifications : AsyncTask<Void, Void, Void>() {

        private var status = 0
        private var message: String? = null
        private var tempModels: List<Notification>? = null

        override fun doInBackground(vararg params: Void): Void? {
            try {
                val headers = WSUtils.headers
                val call = WSUtils.getNotificationClient()!!.getNotification(
                    headers,
                    nextPage
                )


                val response = call.execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = data.notifications
                        current_page = data.current_page
                        last_page = data.last_page
                        if (current_page < last_page)
                            nextPage += 1
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else {

                    // A logout response code shows the server's message and logs the user out; the
                    // isAdded check runs on the main thread because the fragment may have been
                    // detached while the request was running.
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        activity?.runOnUiThread {
                            if (isAdded) {
                                AlertManager.showSnackBar(activity, view, true, response.message())
                                logout()
                            }
                        }
                    } else {
                        activity?.runOnUiThread { if (isAdded) handleErrorBody(response, activity!!, view!!) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Runs on the main thread, so setData may touch views; it passes the fragment's current
         * nextPage.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            setData(tempModels, nextPage, status)
        }
    }

    /**
     * Returns early when the fragment is no longer added, since the task can finish after
     * detachment. The loading row is removed before new rows are appended, so it never ends up in
     * the middle of the list. The empty view is shown exactly when no rows remain, including after
     * a failed first page.
     */
    private fun setData(tempModels: List<Notification>?, nextPage: Int, status: Int) {


        if (isAdded) {
            setProgressBarVisible(false)
            isLoading = false
            removeLoadMore()
            if (status == WSConstants.WS_STATUS_SUCCESS) {
                if (tempModels != null && tempModels.isNotEmpty()) {
                    notificationModels.addAll(tempModels)
                    this@NotificationsFragment.nextPage = nextPage
                }
            }
            adapter.notifyDataSetChanged()
            if (notificationModels.size == 0) {
                setEmptyView(true)
            } else {
                setEmptyView(false)
            }
        }
    }

    /**
     * Expects an error body shaped like {"settings":{"message":...}}; optString yields an empty
     * string when message is absent. A missing body, non-JSON text or missing settings object
     * throws and ends in the catch, which shows the exception's message instead.
     */
    fun handleErrorBody(response: Response<NotificationResponse>, activity: Activity, view: View) {

        try {
            val jsonObject = JSONObject(response.errorBody()!!.string())

            val settings = jsonObject.optJSONObject("settings")
            val errorMessage = settings.optString("message")
            AlertManager.showSnackBar(activity, view, true, errorMessage)
        } catch (e: Exception) {

            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    /**
     * Sends the read request asynchronously; callbacks return early if the fragment was detached
     * meanwhile. On success the "all" id also marks every adapter row read, while a single row has
     * already been marked locally by onItemClick; either way the server's unread_count is
     * broadcast.
     */
    private fun callReadNotification(notification_id: String) {
        val call = WSUtils.getNotificationClient()!!.readNotification(
            WSUtils.headers, notification_id
        )
        call.enqueue(object : retrofit2.Callback<NotificationReadResponse> {
            override fun onResponse(
                call: Call<NotificationReadResponse>,
                response: Response<NotificationReadResponse>
            ) {
                if (!isAdded)
                    return
                dismissProgressDialog()
                if (response.isSuccessful) {

                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        if (notification_id == WSConstants.WS_PARAM_ALL_NOTIFICATION) {

                            adapter.setAllNotificationAsRead()
                            adapter.notifyDataSetChanged()
                        }

                        val unread_count = data.unread_count
                        Util.broadcastNotificationUpdate(activity, unread_count)
                        Log.e(TAG, unread_count.toString())
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else {
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        handleReadNotificationErrorBody(response, activity!!, view!!)
                    }
                }
            }

            override fun onFailure(call: Call<NotificationReadResponse>, t: Throwable) {
                if (!isAdded)
                    return
                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Same parsing and fallback as handleErrorBody, typed for the read-notification response.
     */
    fun handleReadNotificationErrorBody(response: Response<NotificationReadResponse>, activity: Activity, view: View) {

        try {
            val jsonObject = JSONObject(response.errorBody()!!.string())

            val settings = jsonObject.optJSONObject("settings")
            val errorMessage = settings.optString("message")
            AlertManager.showSnackBar(activity, view, true, errorMessage)
        } catch (e: Exception) {

            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    /**
     * Taps on the text or avatar navigate and, for an unread row, mark it read locally before
     * telling the server; when offline the row stays marked read with no server call. Taps on the
     * post media open comments instead.
     */
    override fun onItemClick(position: Int, view: View) {
        when (view.id) {

            R.id.ivProfilePic, R.id.rlMain, R.id.tvCreatedAt, R.id.tvNotification -> {
                navigate(position)
                if (notificationModels[position].is_read != 1) {
                    notificationModels[position].is_read = 1
                    adapter.notifyDataSetChanged()
                    if (NetworkUtils.isOnline(activity, true, true, true))
                        callReadNotification(notificationModels[position].id)
                }
            }

            R.id.flPost, R.id.ibPlay, R.id.ivPostImage -> {
                when (notificationModels[position].notification_type) {

                    // Only the advertise-comment type opens comments as an advertisement; every
                    // other type opens them as a home post.
                    WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_ADVERTISE -> {
                        launchPostComments(WSConstants.WS_PARAM_HOME_ADVERTISE, notificationModels[position].post_id)
                    }
                    else -> {
                        launchPostComments(WSConstants.WS_PARAM_HOME_POST, notificationModels[position].post_id)
                    }
                }

            }
        }
    }

    /**
     * Passes the post id and post/advertisement type to CommentsFragment, which is added into
     * containerHome on top of this fragment.
     */
    fun launchPostComments(homePostAdvertiseType: String, postId: Int) {
        val bundle = Bundle()
        bundle.putInt(Constants.BUNDLE_ID, postId)
        bundle.putString(Constants.BUNDLE_HOME_POST_OR_ADVERTISEMENT, homePostAdvertiseType)
        val commentsFragment = CommentsFragment()
        commentsFragment.arguments = bundle
        addFragment(R.id.containerHome, this@NotificationsFragment, commentsFragment, true, false)
    }

    /**
     * Started-following notifications open the details page only when user_type is the member
     * type; the follower type only logs, and any other user_type does nothing. Every other
     * notification type always opens the details page.
     */
    private fun navigate(position: Int) {

        val notification = notificationModels[position]
        when (notification.notification_type) {

            WSConstants.WS_PARAM_PUSH_TYPE_STARTED_FOLLOWING -> when (notification.user_type) {

                WSConstants.WS_PARAM_MEMBER -> navigateToNotificationDetailsPage(
                    notification.notification_type,
                    notification.post_id,
                    this@NotificationsFragment
                )

                WSConstants.WS_PARAM_FOLLWER -> Log.e(TAG, "Do nothing for now..")
            }

            else -> {
                navigateToNotificationDetailsPage(
                    notification.notification_type,
                    notification.post_id,
                    this@NotificationsFragment
                )
            }
        }
    }
}
