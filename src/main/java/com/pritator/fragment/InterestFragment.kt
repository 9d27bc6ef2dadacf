/*
 * Lets the user pick interests on a bubble picker and submits them with the user's name to
 * complete the profile. initializeComponent reads the arguments to choose the profile-settings or
 * name-entry flow, wires the Next button, and then fetches the interest list. The list response
 * builds the picker adapter and seeds selectedId from interests already on the profile. selectedId
 * is the shared state: picker callbacks add and remove ids, and the Next handler joins it into a
 * comma string. After a successful submit, tapping the dialog button saves profile flags and then
 * either goes back or opens the profile picture screen.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.DialogInterface
import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.pritator.R
import com.pritator.adapter.BubblePickerAdapter
import com.pritator.interfacebublepicker.BubblePickerListener
import com.pritator.model.bubblepicker.PickerItem
import com.pritator.model.complete_profile.CompleteProfileRequestModel
import com.pritator.model.complete_profile.CompleteProfileResponse
import com.pritator.model.interest_list.InterestData
import com.pritator.model.interest_list.InterestListResponse
import com.pritator.model.userProfile.ProfileData
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.torberia.bubblepicker.rendering.BubblePicker

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InterestFragment : BaseFragment() {
    /**
     * Ids of the currently chosen bubbles, kept in selection order; it is read both by the adapter
     * for highlighting and by the Next handler for the request.
     */
    val selectedId = ArrayList<Int>()
    /**
     * Interests already on the profile; it stays empty unless the screen was opened from profile
     * settings with profile data, and its ids are copied into selectedId when the list loads.
     */
    var arrInterestsList = ArrayList<InterestData>()
    private var user_name: String? = null
    private var mobile_no: String? = null
    private var completeProfileRequesModel: CompleteProfileRequestModel? = null
    private var profileData: ProfileData? = null
    /**
     * Read from preferences in initializeComponent and sent as a string to the interest list call.
     */
    private var userId: Int? = 0

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_interest
    }

    override fun initializeComponent(view: View) {
        userId = Preference.getInstance()[Preference.PREFERENCE_USER_ID, 0]

        if (arguments != null) {
            // A missing FROM argument falls back to FROM_WHATS_YOURNAME, so the name-entry flow is
            // the default; any other value matches neither branch below and leaves user_name and
            // mobile_no unset.
            val iFrom: Byte? = arguments?.getByte(Constants.FROM, Constants.FROM_WHATS_YOURNAME)
            profileData = arguments?.getParcelable(Constants.BUNDLE_KEY_PROFILE_DATA)

            when {
                (iFrom != null) && (iFrom == Constants.FROM_PROFILE_SETTINGS) -> {
                    setTitle(resources.getString(R.string.lbl_select_interests))
                    requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))
                    requireView().findViewById<AppCompatTextView>(R.id.tvTellInterest).visibility = View.INVISIBLE
                    if (profileData != null) {
                        user_name = profileData?.name
                        mobile_no = profileData?.mobile
                        // Replaces the list with the profile's interests so those bubbles start
                        // selected once the picker is built.
                        arrInterestsList = profileData?.interests as ArrayList<InterestData>
                    }
                }
                (iFrom != null) && (iFrom == Constants.FROM_WHATS_YOURNAME) -> {
                    user_name = arguments?.getString(Constants.USER_NAME)
                    mobile_no = Preference.getInstance()[Preference.PREFERENCE_PHONE, ""]

                    requireView().findViewById<AppCompatTextView>(R.id.tvTellInterest).visibility = View.VISIBLE
                }
            }

            // The listener is set before the list loads; isValidData stops a submit while nothing
            // is selected.
            requireView().findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener {
                if (isValidData()) {

                    // comma-separated ids without brackets or spaces
                    val tags = selectedId.toString().replace("[", "").replace("]", "").replace(" ", "")
                    // For example, selectedId [3, 7, 12] prints as "[3, 7, 12]", which becomes
                    // "3,7,12" in tags.
                    completeProfileRequesModel = CompleteProfileRequestModel()
                    completeProfileRequesModel?.name = user_name!!
                    completeProfileRequesModel?.interest = tags

                    callCompleteProfile(completeProfileRequesModel!!)
                }
            }

            // The interest list is requested only when NetworkUtils reports the device online, so
            // the picker stays unfilled otherwise.
            if (NetworkUtils.isOnline(activity, true, true, true)) {
                callGetInterestList()
            }
        }
    }

    /**
     * Returns false and shows a snackbar when no interest is selected; otherwise it returns true
     * silently.
     */
    private fun isValidData(): Boolean {
        var isValid = true
        if (selectedId.size <= 0) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_select_interest))
            isValid = false
        }
        return isValid
    }


    /**
     * Runs asynchronously; each callback dismisses the progress dialog first, so the dialog closes
     * on every outcome.
     */
    private fun callGetInterestList() {
        displayProgressDialog()

        WSUtils.client?.interestList(userId.toString())?.enqueue(object : Callback<InterestListResponse> {
            override fun onFailure(call: Call<InterestListResponse>, t: Throwable) {
                dismissProgressDialog()
                // Once the view is gone, the failure alert is skipped.
                if (view == null) return
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }

            override fun onResponse(call: Call<InterestListResponse>, response: Response<InterestListResponse>) {
                dismissProgressDialog()
                // An answer that arrives after the screen closed is dropped.
                if (view == null) return
                // A 2xx HTTP code still needs the body's settings status to equal
                // WS_STATUS_SUCCESS before the picker is shown.
                if (response.isSuccessful) {

                    val iStatus = response.body()?.settings?.status
                    val sMessage = response.body()?.settings?.message
                    val interestList = response.body()?.data

                    // The picker and Next button are made visible only on success; on any other
                    // status the server message is shown and the method returns without building
                    // the adapter.
                    if (iStatus != null && iStatus == WSConstants.WS_STATUS_SUCCESS) {
                        requireView().findViewById<BubblePicker>(R.id.picker)?.visibility = View.VISIBLE
                        requireView().findViewById<AppCompatImageButton>(R.id.btnNext)?.visibility = View.VISIBLE
                    } else {
                        AlertManager.showSnackBar(activity, view, true, sMessage)
                        return
                    }

                    val bubblePicker = requireView().findViewById<BubblePicker>(R.id.picker)
                    val context = activity

                    if (context != null) {
                        // Seeds the selection with the profile's existing interests so the adapter
                        // marks them selected.
                        for(i in arrInterestsList){
                            selectedId.add(i.id!!)
                        }

                        bubblePicker?.adapter = object : BubblePickerAdapter {
                            // Falls back to zero bubbles when the response has no data.
                            override val totalCount = interestList?.size ?: 0

                            override fun getItem(position: Int): PickerItem {
                                var picker =  PickerItem()
                                picker.title = (interestList?.get(position)?.title)
                                picker.id = (interestList?.get(position)?.id)

                                // Selection is derived from selectedId membership, so an id seeded
                                // above starts highlighted.
                                picker.isSelected = selectedId.contains(interestList?.get(position)?.id)
                                picker.selectedBackgroundColor = ContextCompat.getColor(context, R.color.colorWhite)
                                picker.defaultBackgroundColor = ContextCompat.getColor(context, android.R.color.transparent)
                                picker.selectedTextColor = ContextCompat.getColor(context, android.R.color.black)
                                picker.defaultTextColor = ContextCompat.getColor(context, R.color.colorWhite)
                                return picker
                            }
                        }

                        bubblePicker?.bubbleSize = 20
                        bubblePicker?.setCenterImmediately(true)
                        bubblePicker?.setListener(object : BubblePickerListener {
                            override fun onBubbleDeselected(item: PickerItem) {
                                // With an Int argument, Kotlin's remove deletes by value rather
                                // than by index, and only the first matching occurrence.
                                item.id?.let { selectedId.remove(it) }
                            }

                            override fun onBubbleSelected(item: PickerItem) {
                                item.id?.let { selectedId.add(it) }
                            }
                        })
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // For the logout response code, the HTTP message is shown before logout runs.
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    // Any other non-2xx code is handed to handleErrorBody to show the server's
                    // message.
                    handleErrorBody(response, activity!!, view!!)
                }
            }
        })
    }

    /**
     * Sends the name and interest tags with WSUtils.headers; the progress dialog is dismissed in
     * every callback, as in callGetInterestList.
     */
    private fun callCompleteProfile(completeProfileRequesModel: CompleteProfileRequestModel) {
        displayProgressDialog()

        WSUtils.client?.completeUserProfile(WSUtils.headers, completeProfileRequesModel)?.enqueue(object : Callback<CompleteProfileResponse> {
            override fun onFailure(call: Call<CompleteProfileResponse>, t: Throwable) {
                dismissProgressDialog()
                if (view == null) return
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }


            override fun onResponse(call: Call<CompleteProfileResponse>, response: Response<CompleteProfileResponse>) {
                dismissProgressDialog()
                if (view == null) return
                if (response.isSuccessful) {

                    val iStatus = response.body()?.settings?.status
                    val sMessage = response.body()?.settings?.message

                    // The success branch is empty on purpose so that control falls through to the
                    // dialog below; any other status shows the message and returns.
                    if (iStatus != null && iStatus == WSConstants.WS_STATUS_SUCCESS) {
                    } else {
                        AlertManager.showSnackBar(activity, view, true, sMessage)
                        return
                    }

                    // Nothing is saved until the user taps the dialog button, and the listener
                    // then stores the completed flag and full name before navigating.
                    AlertManager.displayDialog(activity, resources.getString(R.string.app_name), sMessage, DialogInterface.OnClickListener { p0, p1 ->
                        if (activity != null) {
                            Preference.getInstance().save(Preference.KEY_IS_PROFILE_COMPLETED, true)
                            Preference.getInstance().save(Preference.PREFERENCE_USER_FULL_NAME, user_name)
                            // The FROM argument is read again with the same default as in
                            // initializeComponent, so both places take the same flow.
                            val iFrom: Byte? = arguments?.getByte(Constants.FROM, Constants.FROM_WHATS_YOURNAME)
                            when {
                                (iFrom != null) && (iFrom == Constants.FROM_PROFILE_SETTINGS) -> {
                                    if (activity != null) activity!!.onBackPressed()
                                }
                                (iFrom != null) && (iFrom == Constants.FROM_WHATS_YOURNAME) -> {
                                    // In the name-entry flow, SetProfilePicFragment is added to
                                    // containerLogin.
                                    addFragment(R.id.containerLogin, this@InterestFragment, SetProfilePicFragment(), true, false)
                                }
                            }
                        }
                    })
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleCompleteProfileErrorBody(response, activity!!, view!!)
                }
            }
        })
    }

    /**
     * Nothing is reloaded here; the list is fetched only from initializeComponent.
     */
    override fun reloadData() {
    }

    /**
     * Parses the error body as JSON and shows settings.message; a null body, invalid JSON or a
     * missing settings object throws, and then the exception message is shown instead.
     */
    fun handleErrorBody(response: Response<InterestListResponse>, activity: Activity, view: View) {
        try {
            val errorBody = JSONObject(response.errorBody()?.string())
            val sMessage = errorBody.optJSONObject(WSConstants.WS_STATUS_SETTINGS).optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, sMessage)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Same parsing as handleErrorBody, typed for the complete-profile response.
     */
    fun handleCompleteProfileErrorBody(response: Response<CompleteProfileResponse>, activity: Activity, view: View) {
        try {
            val errorBody = JSONObject(response.errorBody()?.string())
            val sMessage = errorBody.optJSONObject(WSConstants.WS_STATUS_SETTINGS).optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, sMessage)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * The picker receives the fragment's resume and pause calls so that it runs only while the
     * fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<BubblePicker>(R.id.picker).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<BubblePicker>(R.id.picker).onPause()
    }

    /**
     * Picker visibility follows the hidden state; when shown again it is set VISIBLE even if the
     * list never loaded successfully.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden){
            requireView().findViewById<BubblePicker>(R.id.picker)?.visibility = View.GONE
        }else{
            requireView().findViewById<BubblePicker>(R.id.picker)?.visibility = View.VISIBLE
        }

    }

}
