/*
 * Shows a horizontal strip of suggested celebrities loaded from the web service, where the user
 * can dismiss a card, follow or unfollow a celebrity, or open the full list. Loading runs in an
 * AsyncTask whose background step only fetches and stores the result. onPostExecute then hands the
 * result to setCelebsData on the main thread, which rebuilds celebsList, notifies the adapter and
 * switches between the list and the empty view. Follow taps pass through CheckForSubscriptionUtil
 * first, and its onSubscriptionTaken callback sends a follow request. A successful follow flips
 * the card's flag and notifies followHorizontalCelebsListner. The list reloads when the fragment
 * is shown again or onFollowUnFollow fires.
 */
package com.pritator.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.celebs.CelebList
import com.pritator.model.celebs.CelebsModel
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import kotlinx.android.synthetic.main.fragment_suggested_celebs_horizontal_list.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CelebListHorizontalFragment : BaseFragment(), CelebsAdapter.OnItemClick,
    com.pritator.interfaces.OnFollowUnFollowCelebs, CheckForSubscriptionUtil.OnSubscriptionTaken {
    /**
     * The adapter is built on this same list object, so it is changed in place and never
     * reassigned. The adapter reflects changes only after notifyDataSetChanged.
     */
    private var celebsList = ArrayList<CelebList>()
    private lateinit var celebsAdapter: CelebsAdapter
    /**
     * Holds the latest load task so that callAsyncGetData can refuse to start another while this
     * one is not FINISHED.
     */
    private var asyncGetCelebsList: AsyncGetCelebList? = null
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    /**
     * Time of the last accepted click, from elapsedRealtime. Starting at 0 lets the first click
     * through.
     */
    private var lastClickedTime: Long = 0
    /**
     * Must be set through setOnFollowListener before the View all tap, because onClick passes it
     * on with !!.
     */
    private var mOnFollowUnFollowCelebs: com.pritator.interfaces.OnFollowUnFollowCelebs? = null
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Optional listener, called only after the server confirms a follow change.
     */
    private var followHorizontalCelebsListner: OnFollowUnFollowCelebs? = null
    override fun defineLayoutResource(): Int {
        return R.layout.fragment_suggested_celebs_horizontal_list
    }

    override fun initializeComponent(view: View) {
        tvViewAll.setOnClickListener(this)
        layoutManager=LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
        rvCelebList.layoutManager=layoutManager
        // Needs the fragment to be attached (activity!!). This fragment receives row clicks
        // through onItemClick.
        celebsAdapter = CelebsAdapter(activity!!, celebsList, true,this)
        rvCelebList.adapter = celebsAdapter

        rvCelebList.setHasFixedSize(true)
        rvCelebList.isNestedScrollingEnabled = true
        loadCelebsData()
        FollowingFragment().setOnFollowListener(this)


    }

    fun loadCelebsData() {
        setEmptyView(false)
        callAsyncGetData()
    }

    private fun callAsyncGetData() {
        // When offline, no request is made. The empty view appears only if no cards are already
        // held, so earlier cards stay on screen.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            // Skip if a previous load is still running
            asyncGetCelebsList?.run {
                if (getStatus() != AsyncTask.Status.FINISHED)
                    return
            }
            // An AsyncTask instance can run only once, so each load creates a new one.
            asyncGetCelebsList = AsyncGetCelebList()
            // Runs on the shared thread pool rather than AsyncTask's default serial executor.
            asyncGetCelebsList?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            setProgressBarVisible(false)
            if (celebsList.size == 0) {
                setEmptyView(true)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class AsyncGetCelebList : AsyncTask<Void, Void, Void>() {
        /**
         * These fields are written in doInBackground and read in onPostExecute.
         */
        private var message: String? = null
        private var status: Int = 0
        /**
         * Stays null when the call throws, when the HTTP response fails or when the status is not
         * success, so no rows are added in those cases.
         */
        private var tempModels: List<CelebList>? = null

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                // execute() blocks, which is acceptable here because this runs off the main
                // thread.
                val response = WSUtils.client!!.getSuggestedCelebsList(WSUtils.headers, 1).execute()
                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val data = response.body()!!.data

                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        tempModels=data.celeb_list
                    } else {
                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // Views are touched on the UI thread. isAdded is checked when the block runs,
                    // because the fragment may have detached in the meantime.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        }
                    }
                } else {
                    // Any other HTTP error has its server message shown through handleErrorBody.
                    activity?.runOnUiThread { if (isAdded) handleErrorBody(response, activity!!, view!!) }
                }
            } catch (e: Exception) {
                // Any exception, including a null body hit by !!, is only printed. onPostExecute
                // still runs with the default status 0.
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Runs on the main thread, so the list change and the adapter notify happen together.
            setCelebsData(tempModels, status)
        }
    }

    /**
     * Expects an error body shaped like {"settings":{"message":...}}. A missing body, non-JSON
     * text or a missing settings object throws, and the snackbar shows that exception's message
     * instead.
     */
    fun handleErrorBody(response: Response<CelebsModel>, activity: Activity, view: View) {
        try {
            val errorString = response.errorBody()!!.string()
            AlertManager.showSnackBar(activity, view, true, JSONObject(errorString).optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    private fun setCelebsData(tempModels: List<CelebList>?, status: Int) {
        // Once detached, the views and adapter may no longer be usable, so the result is dropped.
        if (!isAdded)
            return

        if (status == WSConstants.WS_STATUS_SUCCESS) celebsList.clear() // here, not in the background, so the list changes with its notify
        // Example: a success with an empty celeb_list clears the list and adds nothing. The size
        // is then 0, so the list is hidden and the empty view is shown.
        if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.size > 0) {
            celebsList.addAll(tempModels)
        } else if (status == WSConstants.WS_STATUS_FAIL && tempModels == null) {
            celebsList.clear()
            celebsAdapter.notifyDataSetChanged()
        }
        celebsAdapter.notifyDataSetChanged()

        // The synthetic view reference is null once the fragment's view has been destroyed.
        if (llCelebsList != null) {
            if (celebsList.size == 0) {
                llCelebsList.visibility = View.GONE
                setEmptyView(true)
            } else {
                llCelebsList.visibility = View.VISIBLE
                setEmptyView(false)
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Only the View all button is routed to this fragment's click listener.
        when (view!!.id) {
            R.id.tvViewAll -> {
                val fragment = CelebsListFragment()
                val bundle = Bundle()
                // Tells CelebsListFragment that it was opened from View all.
                bundle.putByte(Constants.FROM, Constants.FROM_CELEBS_VIEW_ALL)
                fragment.arguments = bundle
                fragment.setOnFollowListener(mOnFollowUnFollowCelebs!!)
                addFragment(R.id.containerHome, this, fragment, true, false)
            }
        }
    }

    override fun onItemClick(position: Int, view: View) {
        when (view.id) {
            R.id.row_ibRemoveCeleb -> {
                // Dismissing a card is local only, and no request is sent.
                celebsList.removeAt(position)
                celebsAdapter.notifyDataSetChanged()

                if (celebsList.size == 0) {
                    // Unlike setCelebsData, this hides the list without showing the empty view.
                    llCelebsList.visibility = View.GONE
                }
            }
            R.id.row_btnFollow -> {
                // When the user may follow now, a request is sent. When not, nothing is sent here.
                // The util receives this fragment as the OnSubscriptionTaken callback, along with
                // the position and the celeb id.
                if(CheckForSubscriptionUtil.isSubscribedUser(activity!!,this,false,this, position,celebsList[position].id)){
                    Log.e(TAG,"Do follow in CelebListHorizontalFragment")
                    followUnfollowReqModel = FollowUnfollowReqModel()
                    followUnfollowReqModel!!.following_id=celebsList[position].id
                    // The request inverts the current state. Example: is_follow true sends status
                    // 0 (unfollow), and false sends 1.
                    if (celebsList[position].is_follow) {
                        followUnfollowReqModel!!.status = 0
                    } else {
                        followUnfollowReqModel!!.status = 1
                    }
                    if (NetworkUtils.isOnline(activity, true, true, true)) {
                        callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
                    }
                }else{
                    Log.e(TAG,"Do nothing")
                }

            }
        }
    }

    private fun callFollowUnfollowCelebs(followUnfollowReqModel: FollowUnfollowReqModel, position: Int) {
        // The row is kept by reference: a closed card or a reload can move or drop it before the
        // answer arrives.
        val celeb=celebsList[position]
        // Retrofit on Android delivers these callbacks on the main thread, so views are updated
        // directly.
        WSUtils.client!!.follwUnfollowCelebs(WSUtils.headers, followUnfollowReqModel).enqueue(object : Callback<SuccessModel?> {
            override fun onResponse(call: Call<SuccessModel?>, response: Response<SuccessModel?>) {
                // Responses that arrive after the fragment has detached are ignored.
                if (!isAdded)
                    return
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message

                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // The local flag flips only after the server returns status 1.
                        celeb.is_follow=!celeb.is_follow
                        celebsAdapter.notifyDataSetChanged()
                        // Stores a persistent flag recording that a follow action succeeded.
                        Preference.getInstance().save(Preference.KEY_IS_FOLLOW_CLICKED,true)
                        followHorizontalCelebsListner?.onFollowHorizontalCelebs()
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    // Needs both activity and view to still exist, because both are passed with
                    // !!.
                    handleFollowErrorBody(response, activity!!, view!!)
                }
            }

            // Network or conversion failures show only a generic error message.
            override fun onFailure(call: Call<SuccessModel?>, t: Throwable) {
                if (!isAdded)
                    return
                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Same parsing as handleErrorBody, for follow responses, and it also logs the server message.
     */
    fun handleFollowErrorBody(response: Response<SuccessModel?>, activity: Activity, view: View) {
        try {
            val errorString = response.errorBody()!!.string()
            val errorObject = JSONObject(errorString)
            AlertManager.showSnackBar(activity, view, true, errorObject.optJSONObject("settings").optString("message"))
            Log.e(TAG,errorObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }


    fun setOnFollowHorizontalCelebsListner(followHorizontalCelebsListner: OnFollowUnFollowCelebs) {
       this.followHorizontalCelebsListner=followHorizontalCelebsListner
    }

    override fun reloadData() {

    }

    fun setOnFollowListener(followListener: com.pritator.interfaces.OnFollowUnFollowCelebs) {
        mOnFollowUnFollowCelebs = followListener
    }

    /**
     * Refreshes the suggestions each time the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            loadCelebsData()
        }
    }

    /**
     * Called when another screen reports a follow change, so the cards reload with fresh follow
     * flags.
     */
    override fun onFollowUnFollow() {
        Log.e(TAG,"onFollowUnFollow")
        loadCelebsData()
    }

    /**
     * Always sends a follow (status 1). If the id is null, following_id keeps its default. If the
     * position is null, no request is made. callFollowUnfollowCelebs reads celebsList[position],
     * so the position must still be in range.
     */
    override fun onSubscriptionTaken(followinUserId: Int?,position: Int?) {
            followUnfollowReqModel = FollowUnfollowReqModel()
            if (followinUserId != null) {
                followUnfollowReqModel!!.following_id=followinUserId
            }
            followUnfollowReqModel!!.status = 1
            if (NetworkUtils.isOnline(activity, true, true, true) && position!=null) {
                callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
            }
    }

    /**
     * Lets a host hear about follow changes confirmed by the server in this strip.
     */
    interface OnFollowUnFollowCelebs {
        fun onFollowHorizontalCelebs()
    }
}
