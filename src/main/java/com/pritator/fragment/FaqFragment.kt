/*
 * Shows a list of FAQs fetched from the client returned by WSUtils.getCmsClient.
 * initializeComponent sets the title, creates an empty backing list and the RecyclerView, then
 * calls loadData, which shows the progress bar and starts AsyncGetFaqs on the thread pool when the
 * device is online. The task makes a blocking call in the background and posts any server or HTTP
 * error snackbar to the main thread. onPostExecute then hands the result to setData, which appends
 * the items to faqList and shows or hides the empty view. onDestroyView passes the task to
 * WSUtils.cancelAsyncTask.
 */
package com.pritator.fragment

import android.app.Activity
import android.os.AsyncTask
import android.os.SystemClock
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.pritator.R
import com.pritator.adapter.FaqAdapter
import com.pritator.model.faq.FaqData
import com.pritator.model.faq.FaqResponseModel
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import java.net.HttpURLConnection

class FaqFragment : BaseFragment() {
    /**
     * FaqAdapter holds this same list, so setData fills it in place and then notifies the adapter
     * rather than replacing the list.
     */
    private var faqList: ArrayList<FaqData>? = null
    private var adapter: FaqAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Kept so that callAsyncGetFaqs can tell whether a fetch is still running and onDestroyView
     * can hand the task over for cancelling.
     */
    private var asyncGetFaqlist: AsyncGetFaqs? = null
    private var lastClickedTime: Long = 0
    protected override fun initializeComponent(view: View) {
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorFontDark))
        setTitle(getString(R.string.lbl_faqs))
        faqList = ArrayList()
        // loadData only starts the background task. onPostExecute runs later on the main thread,
        // so the adapter created below already exists when setData uses it.
        loadData()
        adapter = FaqAdapter(activity!!, faqList!!)
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        (requireView().findViewById<RecyclerView>(R.id.rvFaq).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = true
        requireView().findViewById<RecyclerView>(R.id.rvFaq).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvFaq).adapter = adapter
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_faq
    }

    private fun loadData() {
        setProgressBarVisible(true)
        setEmptyView(false)
        callAsyncGetFaqs()
    }

    override fun reloadData() {
        loadData()
    }

    private fun callAsyncGetFaqs() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            // A task that exists and has not FINISHED means a fetch is already running. This call
            // then returns and leaves the progress bar for that fetch's setData to hide.
            if (asyncGetFaqlist != null) {
                if (asyncGetFaqlist!!.status !== AsyncTask.Status.FINISHED) {
                    return
                }
            }
            asyncGetFaqlist = AsyncGetFaqs()
            asyncGetFaqlist!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // No request is made while offline, so the spinner is hidden and the empty view is
            // shown right away.
            setProgressBarVisible(false)
            setEmptyView(true)
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // A click that comes less than MAX_CLICK_INTERVAL ms after the last accepted one returns
        // early and leaves lastClickedTime unchanged.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) return
        lastClickedTime = SystemClock.elapsedRealtime()
    }

    private inner class AsyncGetFaqs : AsyncTask<Void?, Void?, Void?>() {
        private var tempModels: List<FaqData>? = null
        /**
         * These stay at 0 and null when the call throws or the HTTP response is not successful, so
         * setData then adds nothing.
         */
        private var status = 0
        private var message: String? = null
        protected override fun doInBackground(vararg params: Void?): Void? {
            try {
                val faqModelCall: Call<FaqResponseModel>? = WSUtils.getCmsClient()!!.getFaqs()
                val faqModelResponse = faqModelCall!!.execute()
                // A successful HTTP response can still carry a failed status in settings. The data
                // is kept either way, and setData only uses it when status equals
                // WS_STATUS_SUCCESS.
                if (faqModelResponse.isSuccessful()) {
                    status = faqModelResponse.body()!!.settings.status
                    message = faqModelResponse.body()!!.settings.message
                    tempModels = faqModelResponse.body()!!.data
                    if (status != WSConstants.WS_STATUS_SUCCESS) {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else if (faqModelResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    activity?.runOnUiThread {
                        // isAdded is checked on the main thread because the fragment may have been
                        // detached while the request ran.
                        if (isAdded) {
                            AlertManager.showSnackBar(activity, view, true, faqModelResponse.message())
                            logout()
                        }
                    }
                } else {
                    activity?.runOnUiThread { if (isAdded) handleErrorBody(faqModelResponse, activity!!, view!!) }
                }
            } catch (e: Exception) {
                // Any exception, including one from a !! on a null client, call or body, is only
                // logged. The fields keep whatever they held when it was thrown.
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // onPostExecute runs on the main thread, so setData can touch views directly.
            setData(tempModels, status, message)
        }
    }

    private fun setData(tempModels: List<FaqData>?, status: Int, message: String?) {
        if (isAdded()) {
            setProgressBarVisible(false)
            if (status == WSConstants.WS_STATUS_SUCCESS) {
                if (tempModels != null && tempModels.size > 0) {
                    faqList!!.addAll(tempModels)
                }
            }
            adapter!!.notifyDataSetChanged()
            // The empty view depends on the whole list, not on this response. A failed reload
            // therefore keeps any items already shown.
            if (faqList == null || faqList!!.size == 0) {
                setEmptyView(true)
            } else {
                setEmptyView(false)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        WSUtils.cancelAsyncTask(asyncGetFaqlist)
    }

    /**
     * Reads the error body as JSON and shows the message field of its settings object. Unparsable
     * JSON or a missing settings object throws, and the exception's own message is shown instead.
     */
    fun handleErrorBody(response: Response<FaqResponseModel>, activity: Activity, view: View) {
        try {
            val responseBody: String = response.errorBody()!!.string()
            val jsonObject: JSONObject = JSONObject(responseBody)
            val settingsObj: JSONObject = jsonObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val message: String = settingsObj.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, message)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }
}
