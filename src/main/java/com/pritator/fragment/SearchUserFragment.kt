/*
 * Shows a search screen that lists recent searches while the search box is empty and paged user
 * results while it holds text. Each fetch goes through callAsyncGetData, which starts an
 * AsyncGetCelebList task. The task calls the search service on a pool thread and hands the results
 * to setData on the main thread, which fills either the recent list or the result list. The text
 * watcher cancels a running task and starts again from page one, and the scroll listener asks for
 * the next page while current_page is below last_page. Clicking a result opens its profile and
 * records it as a recent search.
 */
package com.pritator.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.adapter.RecentSerachUserAdapter
import com.pritator.adapter.SerachUserAdapter
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.search.RecentSearchData
import com.pritator.model.search.SearchListResponse
import com.pritator.model.search.SearchUserData
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Util
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchUserFragment : BaseFragment(), SerachUserAdapter.OnItemClick,
    RecentSerachUserAdapter.OnRecentSearchItemClick {
    /**
     * Server paging state, copied in only from onPostExecute; the scroll listener loads more while
     * current_page is below last_page.
     */
    private var current_page: Int = 0
    private var last_page: Int = 0
    /**
     * Page the next task will request: loadData resets it to 1 and setData advances it after each
     * non-empty result page.
     */
    private var nextPage: Int = 0
    /**
     * Blocks further load-more requests while one page is in flight; setData clears it.
     */
    private var isLoading: Boolean = false
    /**
     * Latest task only; the text watcher cancels it and the scroll listener checks its status.
     */
    private var asyncGetCelebsList: AsyncGetCelebList? = null
    /**
     * Backing list shared by reference with the result adapter, so it is only ever mutated in
     * place after the adapter is built.
     */
    private var celebsModels = ArrayList<SearchUserData>()
    private lateinit var adapter: SerachUserAdapter
    /**
     * Written by the task on its pool thread and read by setData; only used when the task ran in
     * recent-search mode.
     */
    private var recentSerachUserModels: List<RecentSearchData>? = null
    private var recentSearchCelebsModels = ArrayList<RecentSearchData>()
    /**
     * Placeholder row with the loading view type, appended at most once while a further page is
     * being fetched.
     */
    private lateinit var loadMoreModel: SearchUserData
    /**
     * Current search text, read by the background task when it builds the request.
     */
    private var keyword: String = ""
    /**
     * Mode value passed through the task to setData; results fill the result list.
     */
    private val search: Int = 1

    /*used for recent search*/
    private val initial: Int = 0
    /**
     * Tells the next task to request page 1 and is cleared by that task.
     */
    private var isKeywordChange: Boolean = false

    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var recentSearchlayoutManager: LinearLayoutManager
    private lateinit var recentSeachAdapter: RecentSerachUserAdapter
    /**
     * Time of the last accepted click, used by onClick to drop repeated taps.
     */
    private var lastClickedTime: Long = 0

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_search_user
    }

    override fun initializeComponent(view: View) {
        // Lists are recreated before the adapters are built at 86 and 98, so each adapter holds
        // the same instance the fragment later clears and fills.
        celebsModels = ArrayList()
        recentSerachUserModels = ArrayList()
        recentSearchCelebsModels = ArrayList()

        requireView().findViewById<TextView>(R.id.tvClearSearch).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.etSearch).requestFocus()

        // The search box gets focus and the keyboard so typing can start at once.
        Util.showSoftKeyBoard(activity, requireView().findViewById<EditText>(R.id.etSearch))

        loadMoreModel = SearchUserData()
        loadMoreModel.viewType = Constants.VIEW_TYPE_LOADING

        layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvCelebList).layoutManager = layoutManager

        adapter = SerachUserAdapter(activity!!, celebsModels, this)
        // The scroll listener uses layoutManager, so it must be assigned above before scrolling
        // can occur.
        requireView().findViewById<RecyclerView>(R.id.rvCelebList)
            .addOnScrollListener(onScrollListener)
        requireView().findViewById<RecyclerView>(R.id.rvCelebList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvCelebList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvCelebList).isNestedScrollingEnabled = true
        // Results stay hidden until a search returns at least one user.
        requireView().findViewById<RecyclerView>(R.id.rvCelebList).visibility = View.GONE

        recentSearchlayoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvRecentSearchCelebList).layoutManager =
            recentSearchlayoutManager

        recentSeachAdapter =
            RecentSerachUserAdapter(activity!!, recentSearchCelebsModels, this)
        requireView().findViewById<RecyclerView>(R.id.rvRecentSearchCelebList).adapter =
            recentSeachAdapter
        requireView().findViewById<RecyclerView>(R.id.rvRecentSearchCelebList)
            .setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvRecentSearchCelebList)
            .isNestedScrollingEnabled = true

        setProgressBarVisible(false)

        // First fetch runs in recent-search mode, so its result fills only the recent list.
        loadData(initial)

        requireView().findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    keyword = editable.toString()

                    if (!TextUtils.isEmpty(keyword)) {

                        // Cancelling stops onPostExecute, so results of the old keyword are never
                        // appended to the list cleared below.
                        if (asyncGetCelebsList != null && asyncGetCelebsList!!.status == AsyncTask.Status.RUNNING)
                            asyncGetCelebsList!!.cancel(true)
                        isKeywordChange = true

                        // Clearing first means results for the new keyword replace the old ones
                        // rather than append.
                        celebsModels.clear()
                        adapter.notifyDataSetChanged()

                        requireView().findViewById<LinearLayout>(R.id.llRecent).visibility =
                            View.GONE

                        loadData(search)

                    } else {
                        // Empty text cancels any search, hides results and reloads the recent list
                        // instead.
                        asyncGetCelebsList?.cancel(true)

                        recentSearchCelebsModels.clear()

                        requireView().findViewById<RecyclerView>(R.id.rvCelebList).visibility =
                            View.GONE

                        loadData(initial)
                    }
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }
            })
    }

    override fun reloadData() {
    }

    internal val onScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A finished task means at least one fetch has completed and none is running, so
                // two pages are never requested at once.
                if (current_page < last_page && asyncGetCelebsList != null && asyncGetCelebsList!!.status == AsyncTask.Status.FINISHED) {
                    if (!isLoading && Util.needLoadMore(layoutManager)
                        && NetworkUtils.isNetworkAvailable(activity!!)
                    ) {
                        // Calls callAsyncGetData directly, not loadData, so nextPage is kept
                        // rather than reset to 1.
                        callAsyncGetData(search)
                        addLoadMore()
                        isLoading = true
                    }
                }
            }
        }

    /**
     * Runs one page request synchronously on a pool thread, keeps the parsed results in its own
     * fields and passes them to setData from onPostExecute.
     */
    private inner class AsyncGetCelebList() : AsyncTask<Int, Void, Void>() {
        private var tempModels: List<SearchUserData>? = null
        private var param: Int = 0
        // The paging fields are read into these on the main thread and written back from
        // onPostExecute, which a cancelled task never runs, so an old search cannot change them.
        private var page: Int = nextPage
        private var currentPage: Int = current_page
        private var lastPage: Int = last_page

        override fun doInBackground(vararg params: Int?): Void? {
            try {
                // The mode, initial or search, decides in setData which list the response fills.
                param = params[0]!!

                if (isKeywordChange) {
                    page = 1
                    isKeywordChange = false
                }

                // execute blocks this pool thread until the response arrives.
                val response = WSUtils.getSearchClient()!!.getSearchUserList(
                    WSUtils.headers,
                    page,
                    keyword
                ).execute()

                if (response.isSuccessful) {
                    // status and message are kept for onPostExecute, which passes them to setData.
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // Recent searches are stored whatever the mode; setData uses them only in
                        // recent-search mode.
                        recentSerachUserModels = response.body()!!.data.recent_search
                        tempModels = response.body()!!.data.users.searchUserData

                        currentPage = data.users.current_page
                        lastPage = data.users.last_page

                        // The page moves forward here, so the next scroll asks for the page after
                        // the one just received. For example, current_page 2 of last_page 5 moves
                        // it from 2 to 3. On the last page it stays put.
                        if (currentPage < lastPage)
                            page++
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // The snack bar and logout run on the main thread and only while the fragment
                    // is still attached.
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
                // Any exception is swallowed; onPostExecute still runs, and with no success status
                // setData only hides the progress and reshows the content.
                e.printStackTrace()
            }
            return null
        }

        /**
         * Stay at their initial values unless a successful HTTP response body was parsed.
         */
        private var status: Int = 0
        private var message: String? = null

        /**
         * Runs on the main thread, so fragment fields and views can be updated here.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            current_page = currentPage
            last_page = lastPage
            // page has already been advanced, so setData stores the page after the one just shown.
            setData(tempModels, recentSerachUserModels, page, status, message, param)

        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Clicks arriving within MAX_CLICK_INTERVAL of the last accepted one are ignored.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        when (view!!.id) {
            R.id.tvClearSearch -> if (NetworkUtils.isOnline(
                    activity,
                    true,
                    true,
                    true
                )
            ) {
                callClearSearchHistory()
            }

        }
    }

    /**
     * Starts a fetch from page 1; used on screen start and whenever the search text changes.
     */
    private fun loadData(value: Int) {
        nextPage = 1
        callAsyncGetData(value)
    }

    /**
     * When online, shows the progress and hides the content until setData shows it again; when
     * offline, shows the empty view only if no results are listed.
     */
    private fun callAsyncGetData(value: Int) {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            setProgressBarVisible(true)
            setEmptyView(false)
            requireView().findViewById<NestedScrollView>(R.id.svMain).visibility = View.GONE
            asyncGetCelebsList = AsyncGetCelebList()
            // The thread pool executor lets this task run alongside other AsyncTasks rather than
            // queuing behind them.
            asyncGetCelebsList!!.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                value
            )
        } else {
            setProgressBarVisible(false)

            if (celebsModels.size == 0) {
                requireView().findViewById<RecyclerView>(R.id.rvCelebList).visibility = View.GONE
                setEmptyView(true)
            }
        }
    }

    /**
     * Notified directly because it is only called from setData on the main thread.
     */
    private fun removeLoadMore() {
        if (celebsModels.contains(loadMoreModel)) {
            celebsModels.remove(loadMoreModel)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Posting defers the adapter notification until after the current scroll callback, as
     * RecyclerView does not accept change notifications during one.
     */
    private fun addLoadMore() {
        if (!celebsModels.contains(loadMoreModel)) {
            celebsModels.add(loadMoreModel)
            Handler().post(object : Runnable {
                override fun run() {
                    adapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Returns without change when the fragment is detached. For example, recent mode with three
     * recent entries shows llRecent, hides the result list and replaces the recent items; search
     * mode with twenty users appends them and stores nextPage. An empty search page leaves
     * nextPage alone, and the empty view appears only when no results are listed at all.
     */
    private fun setData(
        tempModels: List<SearchUserData>?,
        recentSerachUserModels: List<RecentSearchData>?,
        nextPage: Int,
        status: Int,
        message: String?,
        param: Int
    ) {
        if (isAdded) {
            setProgressBarVisible(false)
            isLoading = false
            // The loading row is removed before new items are appended so it never sits among the
            // results.
            removeLoadMore()

            if (status == WSConstants.WS_STATUS_SUCCESS) {
                if (param == initial) {
                    if (recentSerachUserModels != null && recentSerachUserModels.isNotEmpty()) {

                        requireView().findViewById<LinearLayout>(R.id.llRecent).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.rvCelebList).visibility =
                            View.GONE

                        recentSearchCelebsModels.clear()
                        recentSearchCelebsModels.addAll(recentSerachUserModels)
                        recentSeachAdapter.notifyDataSetChanged()

                    } else {
                        requireView().findViewById<LinearLayout>(R.id.llRecent).visibility =
                            View.GONE
                    }
                } else if (param == search) {
                    if (tempModels != null && tempModels.isNotEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.rvCelebList).visibility =
                            View.VISIBLE
                        celebsModels.addAll(tempModels)
                        adapter.notifyDataSetChanged()
                        // The parameter shadows the field, so this. is needed to write the field.
                        this.nextPage = nextPage
                    }
                    if (celebsModels.size == 0)
                        setEmptyView(true)
                    else
                        setEmptyView(false)
                }
            }
            // Reshows the content hidden by callAsyncGetData, whatever the status.
            requireView().findViewById<NestedScrollView>(R.id.svMain).visibility = View.VISIBLE
        }
    }

    /**
     * Reads settings.message from the JSON error body; a missing body, invalid JSON or missing
     * settings object ends in the catch, which shows the exception message instead.
     */
    fun handleErrorBody(
        response: Response<SearchListResponse>,
        activity: Activity,
        view: View
    ) {
        try {
            val errorString = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorString)
            val message = jsonObject.optJSONObject("settings").optString("message")
            AlertManager.showSnackBar(activity, view, true, message)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    /**
     * Opens the tapped user's profile, then records the user as a recent search on the server.
     */
    override fun onItemClick(position: Int, view: View) {

        when (view.id) {
            R.id.clMain -> if (NetworkUtils.isOnline(activity, false, false, false)) {
                launchCelebsProfileDetail(celebsModels[position].id.toString())

                callSaveSearchedUser(position)
            }
        }
    }

    /**
     * A recent entry opens the profile using its search_id as the user id.
     */
    override fun onRecentSearchItemClick(position: Int, view: View) {
        when (view.id) {
            R.id.clMain -> launchCelebsProfileDetail(recentSearchCelebsModels[position].search_id.toString())
        }
    }

    /**
     * Sends the save request asynchronously; a success shows nothing, while a failed status,
     * logout code or error is reported in a snack bar.
     */
    private fun callSaveSearchedUser(position: Int) {
        WSUtils.getSearchClient()!!
            .saveSearchedUser(WSUtils.headers, celebsModels[position].id)
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    // Callbacks return early once the fragment is detached, since views and
                    // activity may be gone.
                    if (!isAdded) {
                        return
                    }

                    dismissProgressDialog()

                    if (response.isSuccessful) {
                        val responseStatus: Int = response.body()!!.settings.status
                        val responseMessage: String? = response.body()!!.settings.message

                        if (responseStatus != WSConstants.WS_STATUS_SUCCESS) {
                            AlertManager.showSnackBar(activity, view, true, responseMessage)
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        handleSaveSearchedUserErrorBody(response, activity!!, view!!)
                    }

                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded)
                        return

                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity,
                        view,
                        true,
                        getString(R.string.alert_some_error)
                    )
                }
            })
    }

    /**
     * Deletes the search history on the server and, on success, hides the recent panel.
     */
    private fun callClearSearchHistory() {
        WSUtils.getSearchClient()!!
            .clearSearchHistory(WSUtils.headers)
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    if (!isAdded) {
                        return
                    }

                    dismissProgressDialog()

                    if (response.isSuccessful) {
                        val responseStatus: Int = response.body()!!.settings.status
                        val responseMessage: String? = response.body()!!.settings.message

                        if (responseStatus == WSConstants.WS_STATUS_SUCCESS) {
                            requireView().findViewById<LinearLayout>(R.id.llRecent).visibility =
                                View.GONE
                        } else {
                            AlertManager.showSnackBar(activity, view, true, responseMessage)
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        // Reuses the save error handler because both calls return SuccessModel
                        // responses.
                        handleSaveSearchedUserErrorBody(response, activity!!, view!!)
                    }

                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded)
                        return

                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity,
                        view,
                        true,
                        getString(R.string.alert_some_error)
                    )
                }
            })
    }

    /**
     * Hides the keyboard, then opens the profile fragment with the user id under POST_USER_ID.
     */
    private fun launchCelebsProfileDetail(userId: String) {
        Util.hideSoftKeyBoard(activity, requireView().findViewById<EditText>(R.id.etSearch))

        val celebsProfileFragment = CelebsProfileFragment()
        val bundle = Bundle()
        bundle.putString(Constants.POST_USER_ID, userId)
        celebsProfileFragment.arguments = bundle
        addFragment(R.id.containerHome, this, celebsProfileFragment, true, false)
    }

    /**
     * Same parsing as handleErrorBody but for SuccessModel responses; used by both the save and
     * clear calls.
     */
    fun handleSaveSearchedUserErrorBody(
        response: Response<SuccessModel>,
        activity: Activity,
        view: View
    ) {
        try {
            val errorString = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorString)
            val message = jsonObject.optJSONObject("settings").optString("message")
            AlertManager.showSnackBar(activity, view, true, message)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

}
