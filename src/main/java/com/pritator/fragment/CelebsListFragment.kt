/*
 * Shows a paged list of suggested celebs that the user can follow or unfollow, with a Next button
 * and a Skip link that both lead to the home screen. Pages are fetched one at a time by a
 * background AsyncTask that reads nextPage and writes current_page, last_page and nextPage. Its
 * onPostExecute passes the result to setData on the main thread, which appends the rows and
 * removes the loading placeholder. Scrolling near the end starts the next fetch only while no
 * fetch is running and more pages remain. A follow tap first passes a subscription check and then
 * makes an enqueued Retrofit call; on success the row's follow flag is flipped locally and the
 * Next button state is worked out again.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.activity.HomeActivity
import com.pritator.adapter.CelebsAdapter
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.celebs.CelebList
import com.pritator.model.celebs.CelebsModel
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

class CelebsListFragment : BaseFragment(),
    CelebsAdapter.OnItemClick, CheckForSubscriptionUtil.OnSubscriptionTaken {

    /**
     * Page number the server last reported. Together with last_page, it decides in onScrolled
     * whether another page exists.
     */
    private var current_page: Int = 0
    /**
     * The latest fetch task. callAsyncGetData keeps it so that a second fetch is not started while
     * this one's status is not FINISHED.
     */
    private var asyncGetCelebsList: AsyncGetCelebList? = null
    /**
     * Set to true when a load-more row is added and back to false in setData. The scroll listener
     * reads it so it does not fire again while a page is loading.
     */
    private var isLoading: Boolean? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Page to request next. loadData resets it to 1, and the background task increments it only
     * when current_page < last_page.
     */
    private var nextPage: Int = 0
    private var celebsList: ArrayList<CelebList> = ArrayList()
    /**
     * Last page number the server reported. Once current_page reaches it, scrolling stops asking
     * for more.
     */
    private var last_page: Int = 0
    private lateinit var adapter: CelebsAdapter
    /**
     * Placeholder row with VIEW_TYPE_LOADING. The same instance is added and removed, so
     * contains/remove find it by identity or equality.
     */
    private var loadMoreModel: CelebList? = null
    // Click debounce
    private var lastClickedTime: Long = 0

    /**
     * Request built for the most recent follow or unfollow tap, or for a subscription callback.
     */
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    /**
     * Flags set by checkAnyCelebIsFollowed and read by manageEnableDisableBtnFinish. They are only
     * ever set to true during the scan, and each one is cleared after its branch runs.
     */
    private var isFollowAny = false
    private var isNotFollowAny = false
    /**
     * Optional listener that is notified after every successful follow or unfollow.
     */
    private var mOnFollowUnFollowCelebs: OnFollowUnFollowCelebs? = null

    override fun defineLayoutResource(): Int = R.layout.fragment_celebs_list

    /**
     * Runs only when the fragment has arguments. The FROM byte defaults to 2 when the key is
     * absent. With value 2, Skip is shown and Next is shown but disabled and greyed. View-all or
     * profile-settings hides both. Member introduction shows both. Any other value leaves the
     * layout defaults. After that, the recycler is wired up and the first page is loaded.
     */
    override fun initializeComponent(view: View) {
        if (arguments != null) {
            val from = requireArguments().getByte(Constants.FROM, 2)

            if (from != 2.toByte()) {
                if (from != Constants.FROM_CELEBS_VIEW_ALL && from != Constants.FROM_PROFILE_SETTINGS) {
                    if (from == Constants.FROM_MEMBER_INTRODUCTION) {
                        requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility =
                            View.VISIBLE
                        requireView().findViewById<Button>(R.id.btnNext).visibility = View.VISIBLE
                    }
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btnNext).visibility = View.GONE
                }
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(R.id.btnNext).isEnabled = false
                requireView().findViewById<Button>(R.id.btnNext)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            activity as Context,
                            R.color.colorBtnSignUpBlur
                        )
                    )
                requireView().findViewById<Button>(R.id.btnNext).visibility = View.VISIBLE
            }

            celebsList = ArrayList<CelebList>()
            loadMoreModel = CelebList()
            loadMoreModel!!.viewType = Constants.VIEW_TYPE_LOADING

            requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)

            // The adapter holds the same celebsList instance. Later code therefore changes this
            // list in place and calls notifyDataSetChanged instead of replacing it.
            layoutManager = LinearLayoutManager(activity as Context, RecyclerView.VERTICAL, false)
            adapter = CelebsAdapter(activity as Context, celebsList, false, this)
            requireView().findViewById<RecyclerView>(R.id.rvCelebList)
                .addOnScrollListener(onScrollListener)
            requireView().findViewById<RecyclerView>(R.id.rvCelebList).layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.rvCelebList).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.rvCelebList).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.rvCelebList).isNestedScrollingEnabled =
                true

            loadData()
        }
    }

    private fun loadData() {
        // Paging restarts from page 1, so the rows shown are dropped. reloadData goes through here
        // too.
        nextPage = 1
        celebsList.clear()
        adapter.notifyDataSetChanged()
        setProgressBarVisible(true)
        setEmptyView(false)
        callAsyncGetData()
    }

    /**
     * The offline branch only hides the spinner, and shows the empty view if no rows were loaded
     * before. Existing rows stay on screen.
     */
    private fun callAsyncGetData() {
        if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
            if (asyncGetCelebsList != null) {
                // A fetch still running makes this call do nothing, so two tasks never request the
                // same nextPage at once.
                if (asyncGetCelebsList!!.status != AsyncTask.Status.FINISHED) {
                    return
                }
            }
            asyncGetCelebsList = AsyncGetCelebList()
            asyncGetCelebsList!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            setProgressBarVisible(false)
            if (celebsList.isEmpty()) {
                setEmptyView(true)
            }
        }
    }

    /**
     * Load-more trigger. Every condition must hold: more pages remain, the previous task finished,
     * no load is in flight, the layout manager is near the end, and the network is up. The
     * placeholder is added after the fetch starts, and setData removes it when the page arrives.
     */
    internal val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (current_page < last_page) {
                if (asyncGetCelebsList != null &&
                    asyncGetCelebsList!!.status == AsyncTask.Status.FINISHED &&
                    !isLoading!! && Util.needLoadMore(layoutManager!!) && NetworkUtils.isNetworkAvailable(
                        activity!!
                    )
                ) {
                    callAsyncGetData()

                    addLoadMore()
                    isLoading = true
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    /**
     * Taps that come within MAX_CLICK_INTERVAL of the last accepted tap are dropped. Next and Skip
     * both end in launchHomeScreen.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) return
        lastClickedTime = SystemClock.elapsedRealtime()
        val viewId = view!!.id
        when (viewId) {
            R.id.btnNext, R.id.tvSkip -> {
                launchHomeScreen()
            }
        }
    }

    override fun reloadData() {
        loadData()
    }

    /**
     * Called from setData before new rows are appended, so the spinner row never stays in the
     * middle of the list.
     */
    private fun removeLoadMore() {
        if (celebsList.contains(loadMoreModel)) {
            celebsList.remove(loadMoreModel)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The contains check stops a second spinner row from being added. The notify is posted to a
     * later main-thread message because this runs from inside onScrolled, where the adapter should
     * not be changed synchronously.
     */
    private fun addLoadMore() {
        if (!celebsList.contains(loadMoreModel)) {
            celebsList.add(loadMoreModel!!)
            Handler().post { adapter.notifyDataSetChanged() }
        }
    }

    /**
     * Runs the blocking Retrofit execute() off the main thread. It stores status, rows and message
     * in fields, which onPostExecute reads. If an exception is thrown, status stays 0 and
     * tempModels stays null, so setData adds nothing.
     */
    private inner class AsyncGetCelebList : AsyncTask<Void, Void, Void>() {
        private var status = 0
        private var tempModels: List<CelebList>? = null
        private var message: String? = null

        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                val response = WSUtils.client!!.getSuggestedCelebsList(
                    WSUtils.headers,
                    nextPage
                ).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    val data = response.body()!!.data
                    message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels = data.celeb_list
                        current_page = data.current_page
                        last_page = data.last_page
                        // Example: page 1 of 3 moves nextPage to 2 and page 2 moves it to 3. Page
                        // 3 of 3 leaves it at 3, and because current_page is no longer below
                        // last_page, onScrolled stops.
                        if (current_page < last_page) {
                            nextPage++
                        }
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread {
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                message
                            )
                        }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    activity?.runOnUiThread {
                        // isAdded is checked inside the UI runnable because the fragment may have
                        // been detached while the request was running.
                        if (isAdded) {
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                response.message()
                            )
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handleErrorBody(response, activity as Activity, view!!) }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // nextPage already holds the value advanced in doInBackground, so setData assigns the
            // same number back.
            setData(tempModels, nextPage, status)
        }
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it always stops the spinner, clears
     * isLoading and removes the placeholder, even when the page failed. The empty view is shown
     * only when no rows exist at all.
     */
    private fun setData(tempModels: List<CelebList>?, pageNo: Int, status: Int) {
        if (isAdded) {
            setProgressBarVisible(false)
            isLoading = false
            removeLoadMore()
            if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null) {
                if (tempModels.isNotEmpty()) {
                    celebsList.addAll(tempModels)
                    nextPage = pageNo
                } else {
                    Log.e(TAG, "else")
                }
            } else {
                Log.e(TAG, "else")
            }
            adapter.notifyDataSetChanged()
            if (celebsList.isEmpty()) {
                setEmptyView(true)
            } else {
                setEmptyView(false)
            }
        }
    }

    /**
     * Finishing the host activity takes this screen off the back stack after moving on to home.
     */
    private fun launchHomeScreen() {
        startActivity(Intent(activity as Context, HomeActivity::class.java))
        activity!!.finish()
    }

    /**
     * Only the follow button inside a row is handled. A followed row sends status 0 (unfollow) and
     * an unfollowed row sends 1 (follow). The request is sent only when isSubscribedUser returns
     * true and the device is online.
     */
    override fun onItemClick(position: Int, view: View) {

        if (view.id == R.id.btnFollow) {
            if (CheckForSubscriptionUtil.isSubscribedUser(
                    activity!!,
                    this,
                    false,
                    this,
                    position,
                    celebsList[position].id
                )
            ) {
                Log.e(TAG, "Do follow in CelebsListFragment")
                followUnfollowReqModel = FollowUnfollowReqModel()
                followUnfollowReqModel!!.following_id = celebsList[position].id
                if (celebsList[position].is_follow) {
                    followUnfollowReqModel!!.status = 0
                } else {
                    followUnfollowReqModel!!.status = 1
                }
                if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
                    setProgressBarVisible(true)
                    callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
                }
            } else {
                Log.e(TAG, "Do nothing")
            }
        }
    }


    /**
     * Reads the JSON error body and shows settings.message. A missing body, invalid JSON or
     * missing settings object lands in the catch, which shows the exception message instead.
     */
    fun handleErrorBody(
        response: Response<CelebsModel>,
        activity: Activity,
        view: View
    ) {
        try {
            val errorResponse: String = response.errorBody()!!.string()
            val obj = JSONObject(errorResponse)
            AlertManager.showSnackBar(
                activity, view, true,
                obj.optJSONObject("settings").optString("message")
            )
        } catch (ex: java.lang.Exception) {
            AlertManager.showSnackBar(activity, view, true, ex.message)
        }
    }

    /**
     * position is the list index captured when the tap happened, and success flips is_follow at
     * that index without refetching the list. Each callback returns early if the fragment is no
     * longer added, because it touches views and getString.
     */
    private fun callFollowUnfollowCelebs(
        followRequestModel: FollowUnfollowReqModel,
        position: Int
    ) {
        WSUtils.client!!.follwUnfollowCelebs(WSUtils.headers, followRequestModel)
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    if (!isAdded) return
                    setProgressBarVisible(false)
                    if (response.isSuccessful()) {
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            celebsList[position].is_follow = !celebsList[position].is_follow
                            adapter.notifyDataSetChanged()
                            // This runs after the flag flip, so the scan sees the new follow
                            // state.
                            manageEnableDisableBtnFinish()
                            Preference.getInstance()
                                .save(Preference.KEY_IS_FOLLOW_CLICKED, true)
                            if (mOnFollowUnFollowCelebs != null) {
                                mOnFollowUnFollowCelebs!!.onFollowUnFollow()
                            }
                        } else {
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                message
                            )
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity as Activity?,
                            view,
                            true,
                            response.message()
                        )
                        logout()
                    } else {
                        handleFollowErrorBody(
                            response,
                            activity as Activity,
                            view!!
                        )
                    }
                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded) return
                    setProgressBarVisible(false)
                    AlertManager.showSnackBar(
                        activity as Activity?,
                        view,
                        true,
                        getString(R.string.alert_some_error)
                    )
                }
            })
    }

    /**
     * Same parsing as handleErrorBody, for the follow endpoint's SuccessModel response. The server
     * message is also logged.
     */
    fun handleFollowErrorBody(
        response: Response<SuccessModel>,
        activity: Activity,
        view: View
    ) {
        try {

            val errorResponse: String = response.errorBody()!!.string()
            val obj = JSONObject(errorResponse)

            AlertManager.showSnackBar(
                activity, view, true,
                obj.optJSONObject("settings").optString("message")
            )

            Log.e(TAG, obj.optJSONObject("settings").optString("message"))

        } catch (ex: java.lang.Exception) {
            AlertManager.showSnackBar(activity, view, true, ex.message)
        }
    }


    /**
     * Replaces any earlier listener. Only one listener is kept.
     */
    fun setOnFollowListener(followListener: OnFollowUnFollowCelebs) {
        this.mOnFollowUnFollowCelebs = followListener
    }

    /**
     * Following any celeb wins: one followed row among many enables Next in purple and hides Skip.
     * Only when none are followed is Next disabled and Skip shown again. If neither flag was set,
     * the buttons are left as they are.
     */
    private fun manageEnableDisableBtnFinish() {
        checkAnyCelebIsFollowed()
        if (isFollowAny) {
            requireView().findViewById<Button>(R.id.btnNext).isEnabled = true
            requireView().findViewById<Button>(R.id.btnNext)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        activity as Context,
                        R.color.colorlblPurple
                    )
                )
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.GONE
            isFollowAny = false
        } else if (isNotFollowAny) {
            requireView().findViewById<Button>(R.id.btnNext).isEnabled = false
            requireView().findViewById<Button>(R.id.btnNext)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        activity as Context,
                        R.color.colorBtnSignUpBlur
                    )
                )
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.VISIBLE
            isNotFollowAny = false
        }
    }

    /**
     * Scans every row in celebsList, and each row sets one of the two flags. With rows [followed,
     * not followed], both flags become true.
     */
    private fun checkAnyCelebIsFollowed() {
        for (i in celebsList.indices) {
            if (celebsList[i].is_follow) {
                isFollowAny = true
            } else {
                isNotFollowAny = true
            }
        }
    }

    /**
     * Subscription callback from CheckForSubscriptionUtil. It always sends a follow (status 1),
     * and it sends nothing when position is null or the device is offline. A null user id leaves
     * following_id at the model's default.
     */
    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        followUnfollowReqModel = FollowUnfollowReqModel()
        if (followinUserId != null) {
            followUnfollowReqModel!!.following_id = followinUserId
        }
        followUnfollowReqModel!!.status = 1
        if (NetworkUtils.isOnline(activity as Activity?, true, true, true) && position != null) {
            callFollowUnfollowCelebs(followUnfollowReqModel!!, position)

        }
    }

}
