/*
 * Shows and edits the signed-in user's profile settings: it fetches the profile from the web
 * service, fills name, mobile, avatar, counts and the subscription row, and offers name and mobile
 * editing, avatar change or removal, account deactivation, logout and navigation to many
 * sub-screens. Control starts in initializeComponent, which wires listeners and calls loadData;
 * the profile response fills the shared profileData field, and setUserData paints the views and
 * caches avatar and subscription data in Preference. Edits go through ibEdit, then ibEditDone,
 * then isValidData, which builds editProfileRequesModel, then callEditProfile. Each web callback
 * returns early once the fragment is detached, shows the server message on a non-success status,
 * logs out on WSConstants.LOGOUT_RESPONSE_CODE, and otherwise reads the message from the JSON
 * error body.
 */
package com.pritator.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat

import com.pritator.R
import com.pritator.activity.InappSubscriptionActivity
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.dialog.ImagePickerDialog
import com.pritator.glide_face_transformation.GlideFaceDetector
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.complete_profile.CompleteProfileRequestModel
import com.pritator.model.complete_profile.CompleteProfileResponse
import com.pritator.model.userProfile.ProfileData
import com.pritator.model.userProfile.ProfileModel
import com.pritator.model.user_avtar_upload.ProfileAvtarResponse
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Clicks arrive through the onClick override, since every row is registered with
 * setOnClickListener(this); the deactivate switch reports through onCheckedChanged.
 */
class ProfileSettingFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * elapsedRealtime stamp of the last click that onClick accepted; clicks are measured against
     * it for debouncing.
     */
    private var lastClickedTime: Long = 0
    /**
     * Holds the profile from the last getUserProfile response and stays null until one arrives.
     * The llPosts branch, setFollwingCount, and updateEditMode when the name label is non-empty
     * all dereference it with !!, so they rely on a loaded profile.
     */
    private var profileData: ProfileData? = null
    /**
     * Path returned by the image picker. The add branch of callEditProfilePic uploads it, and a
     * successful upload shows this same local file.
     */
    private var imageProfileLocalPath: String? = null
    /**
     * Rebuilt by isValidData each time the name is accepted, then handed to callEditProfile.
     */
    private var editProfileRequesModel: CompleteProfileRequestModel? = null
    /**
     * Optional; after a successful avatar change or removal it receives the new thumbnail path.
     */
    private var profileAvtarEditListner: OnProfileAvtarEdit? = null
    /**
     * Passed on to CelebsListFragment with !!, so setOnFollowListener must be called before the
     * suggested-celebs row is tapped.
     */
    private var mOnFollowUnFollowCelebs: OnFollowUnFollowCelebs? = null

    /**
     * Kept so cancelDialog can close the sheet from any of its three actions.
     */
    private var editAvtarDialog: BottomSheetDialog? = null

    /**
     * Reruns the whole load path, including the network check and the progress and empty-view
     * handling.
     */
    override fun reloadData() {
        loadData()
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_profile_setting
    }

    override fun initializeComponent(rootView: View) {
        setTitle(getString(R.string.lbl_profile_settings))

        requireView().findViewById<ImageButton>(R.id.ibCamera).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibEdit).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibEditDone).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlInterest).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlSuggestedCelebs).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlInviteFriend).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlNotification).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlChangePassword).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlBecomePrimeMember).setOnClickListener(this)

        requireView().findViewById<LinearLayout>(R.id.llFollowing).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_follower_count).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llPosts).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llFollowers).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llSettings).setOnClickListener(this)

        requireView().findViewById<RelativeLayout>(R.id.rlTerms).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlPrivacyPolicy).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlFAQ).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlSupport).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlLogOut).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rMyDownloads).setOnClickListener(this)

        requireView().findViewById<SwitchCompat>(R.id.scDeactivateAccount)
            .setOnCheckedChangeListener(this)


        // Paired with GlideFaceDetector.releaseDetector in onDestroy.
        GlideFaceDetector.initialize(activity)

        // Facebook logins get no change-password row; every other login shows it.
        val isFb = Preference.getInstance().isFacebookLogin()

        if (isFb) {
            requireView().findViewById<RelativeLayout>(R.id.rlChangePassword).visibility = View.GONE
        } else if (!isFb) {
            requireView().findViewById<RelativeLayout>(R.id.rlChangePassword).visibility = View.VISIBLE
        }

        // The user type defaults to follower when nothing is stored. loadData only enqueues the
        // request, so the visibility branch below runs before the profile arrives.
        val userType = Preference.getInstance()[Preference.PREFERENCE_USER_TYPE, WSConstants.WS_PARAM_FOLLWER]
        loadData()
        when (userType) {
            // Followers have no member counts and get the invite row.
            WSConstants.WS_PARAM_FOLLWER -> {

                requireView().findViewById<LinearLayout>(R.id.ll_follower_count).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.ll_member_count).visibility =
                    View.GONE

                requireView().findViewById<RelativeLayout>(R.id.rlInviteFriend).visibility =
                    View.VISIBLE
            }

            // Members see the member count block and lose the invite row. The follower-count row
            // is hidden for both types, and any other type keeps the layout defaults.
            WSConstants.WS_PARAM_MEMBER -> {
                requireView().findViewById<LinearLayout>(R.id.ll_follower_count).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.ll_member_count).visibility =
                    View.VISIBLE

                requireView().findViewById<RelativeLayout>(R.id.rlInviteFriend).visibility =
                    View.GONE

            }

        }
    }

    /**
     * When online, the scroll view is hidden and the progress bar is shown until the fetch ends.
     * Only setUserData makes svMain visible again, so a failed or non-success response leaves the
     * content hidden. When offline, the empty view is shown instead.
     */
    private fun loadData() {
        if (NetworkUtils.isOnline(
                activity,
                true,
                isSHowConnectedMessage = true,
                showNoInternetDialog = true
            )
        ) {
            setProgressBarVisible(true)
            setEmptyView(false)
            requireView().findViewById<ScrollView>(R.id.svMain).visibility = View.GONE
            callgetUserProfile()
        } else {
            requireView().findViewById<ScrollView>(R.id.svMain).visibility = View.GONE
            setEmptyView(true)
            setProgressBarVisible(false)
        }
    }

    /**
     * Debounces first. With an interval of 1000 ms, a click accepted at t=5000 blocks a click at
     * t=5400 (400 < 1000) and lets one through at t=6100.
     */
    override fun onClick(view: View?) {
        super.onClick(view)

        // Ignore clicks that follow the previous one within a second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Runs before the branch on every accepted click. Any tap therefore leaves edit mode and
        // copies the current label text into profileData.name; ibEdit re-enters edit mode right
        // after.
        updateEditMode()


        when (view!!.id) {

            R.id.ibCamera -> {
                openBottomSheetDialog()
            }

            // Switches to editing: the edit field replaces the name label, both inputs are enabled
            // and the soft keyboard is requested, and the done button replaces the edit button.
            R.id.ibEdit -> {
                requireView().findViewById<AppCompatEditText>(R.id.tvUserName).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).visibility =
                    View.INVISIBLE
                requireView().findViewById<AppCompatEditText>(R.id.tvUserName).isCursorVisible = true
                requireView().findViewById<AppCompatEditText>(R.id.tvUserName).isEnabled = true
                requireView().findViewById<AppCompatEditText>(R.id.tvMobileNo_).isEnabled = true

                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(requireView().findViewById<AppCompatEditText>(R.id.tvUserName), InputMethodManager.SHOW_IMPLICIT)
                imm.showSoftInput(requireView().findViewById<AppCompatEditText>(R.id.tvMobileNo_), InputMethodManager.SHOW_IMPLICIT)

                // Focus goes to the name, and both cursors are placed at the end of their text so
                // typing appends.
                requireView().findViewById<AppCompatEditText>(R.id.tvUserName).requestFocus()
                requireView().findViewById<AppCompatEditText>(R.id.tvUserName).setSelection(
                    requireView().findViewById<AppCompatEditText>(R.id.tvUserName).text!!.length
                )
                requireView().findViewById<AppCompatEditText>(R.id.tvMobileNo_).setSelection(
                    requireView().findViewById<AppCompatEditText>(R.id.tvMobileNo_).text!!.length
                )

                requireView().findViewById<ImageButton>(R.id.ibEditDone).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibEdit).visibility = View.GONE
            }

            // Offline, nothing below runs. The fields stay disabled, because updateEditMode
            // already ran for this click.
            R.id.ibEditDone -> {
                if (NetworkUtils.isOnline(
                        activity,
                        true,
                        isSHowConnectedMessage = true,
                        showNoInternetDialog = true
                    )
                ) {

                    requireView().findViewById<AppCompatEditText>(R.id.tvUserName).visibility =
                        View.INVISIBLE

                    // The edited name is copied into the label before validation because
                    // isValidData reads the label, not the edit field. A rejected name gives the
                    // label back its saved text.
                    requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).visibility =View.VISIBLE
                    val savedName = requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text

                    requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text =
                        requireView().findViewById<AppCompatEditText>(R.id.tvUserName).text

                    // Only a valid name sends a request. profileData.name takes the new name only
                    // when the success callback calls updateEditMode; the call at the top of
                    // onClick ran while the label still held the old text.
                    if (isValidData()) {
                        callEditProfile(editProfileRequesModel!!)
                    } else {
                        requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text = savedName
                    }
                }
            }

            R.id.llFollowing ->
                addFragment(R.id.containerHome, this, FollowingFragment(), true, false)

            R.id.ll_follower_count ->
                addFragment(R.id.containerHome, this, FollowerFragment(), true, false)

            // Opens the posts screen for this user, passing the profile id as a string under
            // POST_USER_ID.
            R.id.llPosts -> {
                val fragment = CelebsProfileFragment()
                val bundle = Bundle()
                bundle.putString(Constants.POST_USER_ID, profileData!!.id.toString())
                fragment.arguments = bundle
                addFragment(R.id.containerHome, this, fragment, true, false)
            }

            R.id.llFollowers -> addFragment(
                R.id.containerHome,
                this,
                FollowerFragment(),
                true,
                false
            )

            // The settings entry has no action here.
            R.id.llSettings -> {
            }

            // Passes the origin tag and the whole profile as a parcelable; before a profile
            // arrives that value is null.
            R.id.rlInterest -> {
                val interestFragment = InterestFragment()
                val bundle = Bundle()
                bundle.putByte(Constants.FROM, Constants.FROM_PROFILE_SETTINGS)
                bundle.putParcelable(Constants.BUNDLE_KEY_PROFILE_DATA, profileData)
                interestFragment.arguments = bundle
                addFragment(R.id.containerHome, this, interestFragment, true, false)
            }

            // The celebs list is opened with the same origin tag and the follow listener set
            // through setOnFollowListener.
            R.id.rlSuggestedCelebs -> {
                val celebsFragment = CelebsListFragment()
                val bCelebs = Bundle()
                bCelebs.putByte(Constants.FROM, Constants.FROM_PROFILE_SETTINGS)
                celebsFragment.arguments = bCelebs
                celebsFragment.setOnFollowListener(mOnFollowUnFollowCelebs!!)
                addFragment(R.id.containerHome, this, celebsFragment, true, false)
            }

            R.id.rlInviteFriend -> addFragment(
                R.id.containerHome,
                this,
                InviteFriendsFragment(),
                true,
                false
            )

            R.id.rlChangePassword -> addFragment(
                R.id.containerHome,
                this,
                ChangePasswordFragment(),
                true,
                false
            )

            R.id.rlNotification -> addFragment(
                R.id.containerHome,
                this,
                NotificationFragment(),
                true,
                false
            )

            // Terms and privacy both use one CMS screen, chosen by a string key.
            R.id.rlTerms -> launchCmsFragment(CmsFragment.TERMS_OF_USE)
            R.id.rlPrivacyPolicy -> launchCmsFragment(CmsFragment.PRIVACY_POLICY)

            R.id.rlFAQ -> addFragment(R.id.containerHome, this, FaqFragment(), true, false)

            R.id.rlSupport -> addFragment(
                R.id.containerHome,
                this,
                SupportFragment(),
                true,
                false
            )

            // Logout needs confirmation first; see performLogout.
            R.id.rlLogOut -> performLogout()
            R.id.rMyDownloads -> addFragment(
                R.id.containerHome,
                this,
                MyDownloadFragment(),
                true,
                false
            )

            // Starts the subscription activity only while the fragment has a host activity.
            R.id.rlBecomePrimeMember -> {
                activity?.let { activity ->
                    startActivity(Intent(activity, InappSubscriptionActivity::class.java))
                }
            }
            else->{

            }
        }
    }

    /**
     * A new sheet is created on each tap, and the field then points to it. Every action closes the
     * sheet first. Change opens ImagePickerDialog with profileImagePicker as its receiver, and it
     * is shown only when a fragment manager exists. Remove sends the delete request straight away
     * with no extra confirmation.
     */
    private fun openBottomSheetDialog() {
        editAvtarDialog = BottomSheetDialog(
            activity!!
        )
        val view = activity!!.layoutInflater.inflate(R.layout.dialog_edit_image_picker, null)
        editAvtarDialog!!.setContentView(view)
        editAvtarDialog!!.show()

        view.findViewById<TextView>(R.id.tvChange).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelDialog()
                val dialog: ImagePickerDialog = ImagePickerDialog()
                val bundle: Bundle = Bundle()
                bundle.putByte(Constants.FROM, Constants.FROM_PROFILE_SETTINGS)
                dialog.setArguments(bundle)
                dialog.setImageSelector(profileImagePicker)
                if (fragmentManager != null) dialog.show(fragmentManager!!, ProfileSettingFragment::class.simpleName)
            }
        })
        view.findViewById<TextView>(R.id.tvRemove).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelDialog()
                callEditProfilePic(WSConstants.WS_PARAM_DELETE)
            }
        })
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelDialog()

            }
        })
    }

    /**
     * The null and isShowing checks let any action call this, whatever state the sheet is in.
     */
    private fun cancelDialog() {
        if (editAvtarDialog != null) {
            if (editAvtarDialog!!.isShowing) {
                editAvtarDialog!!.cancel()
            }
        }
    }



    /**
     * Sends name and mobile with the common headers. On success it shows the server message and
     * calls updateEditMode to copy the accepted name into profileData. A non-success status shows
     * the message as an error. Other HTTP errors go through handleCompleteProfileErrorBody.
     */
    private fun callEditProfile(completeProfileRequestModel: CompleteProfileRequestModel) {
        WSUtils.client!!.completeUserProfile(WSUtils.headers, completeProfileRequestModel)
            .enqueue(object : Callback<CompleteProfileResponse> {
                override fun onResponse(call: Call<CompleteProfileResponse>, response: Response<CompleteProfileResponse>) {
                    // Dismissal comes before the isAdded check, so it also happens when the answer
                    // is dropped.
                    dismissProgressDialog()
                    // An answer that arrives after the screen closed is dropped.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            AlertManager.showSnackBar(activity, view, false, message)
                            updateEditMode()
                        } else {
                            AlertManager.showSnackBar(activity, view, true, message)
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        handleCompleteProfileErrorBody(
                            response,
                            activity!!,
                            requireView()
                        )
                    }
                }
                override fun onFailure(call: Call<CompleteProfileResponse>, t: Throwable) {
                    dismissProgressDialog()
                    if (!isAdded) return
                    AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
                }
            })
    }

    /**
     * Leaves edit mode: done hidden, edit shown, cursor off, and both inputs disabled. It does not
     * swap the label and edit field back; only the ibEditDone branch does that. Label text is
     * copied into profileData only when it is non-empty.
     */
    private fun updateEditMode() {

        requireView().findViewById<ImageButton>(R.id.ibEditDone).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.ibEdit).visibility = View.VISIBLE
        requireView().findViewById<AppCompatEditText>(R.id.tvUserName).isCursorVisible = false
        requireView().findViewById<AppCompatEditText>(R.id.tvUserName).isEnabled = false
        requireView().findViewById<AppCompatEditText>(R.id.tvMobileNo_).isEnabled = false

        if (!TextUtils.isEmpty(requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text.toString())) {
            profileData!!.name = requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text.toString()
        }
    }

    /**
     * Only the trimmed, non-empty label text is checked. On success it builds a fresh request that
     * carries that name and the trimmed mobile number.
     */
    private fun isValidData(): Boolean {
        // The mobile number is only trimmed; no format check is made here.
        val mobile = requireView().findViewById<AppCompatEditText>(R.id.tvMobileNo_).text.toString().trim()
        val name = requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text.toString().trim()


        // For a label of "  Ann  ", the name becomes "Ann" and passes. "   " trims to empty, so a
        // snackbar asks for a name and false is returned.
        if (TextUtils.isEmpty(name)) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_enter_name))
            requireView().findViewById<AppCompatEditText>(R.id.tvUserName).requestFocus()
            return false
        } else {
            // A fresh model is built each time, and only name and mobile are set on it here.
            editProfileRequesModel = CompleteProfileRequestModel()
            editProfileRequesModel!!.name =
                requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView).text.toString().trim()
            editProfileRequesModel!!.mobile = mobile
            return true
        }
    }

    /**
     * Reads the raw error body, which OkHttp lets a caller consume only once. It parses the body
     * as JSON and shows the message field of its settings object. A missing body, non-JSON text or
     * a missing settings object throws, and the exception's message is shown instead. A missing
     * message field yields an empty string from optString.
     */
    fun handleCompleteProfileErrorBody(
        response: Response<CompleteProfileResponse>,
        activity: Activity,
        view: View
    ) {
        try {
            val errorBody = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorBody)
            val settings = jsonObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val msg = settings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, msg)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Only switching on asks for confirmation. Switching off, including the reset done by the
     * dialog's cancel button, reaches the empty branch and does nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView!!.id) {
            R.id.scDeactivateAccount -> if (isChecked) {
                deactivateAccount()
            }

            else->{

            }
        }
    }

    /**
     * OK dismisses the dialog and calls the service only when online; if offline, the switch stays
     * on. Cancel turns the switch back off, which re-enters onCheckedChanged with false.
     */
    private fun deactivateAccount() {
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(getString(R.string.app_name))
        dialog.setMessage(getString(R.string.alert_are_you_sure_want_to_deactivate_account))

        dialog.setPositiveButton(
            getString(R.string.ok)
        ) { di, which ->
            di.dismiss()
            if (NetworkUtils.isOnline(
                    activity,
                    true,
                    isSHowConnectedMessage = true,
                    showNoInternetDialog = true
                )
            ) {
                callDeActivateAccount()
            }
        }
        dialog.setNegativeButton(
            getString(R.string.cancel)
        ) { dialog, which ->
            requireView().findViewById<SwitchCompat>(R.id.scDeactivateAccount).isChecked =
                false
            dialog.dismiss()
        }
        val alertDialog = dialog.create()
        alertDialog.show()
    }

    /**
     * Wraps the chosen CMS screen key in a bundle under BUNDLE_KEY_CMS_SCREEN and adds the CMS
     * fragment to the home container.
     */
    private fun launchCmsFragment(cmsScreen: String) {
        val cmsFragment = CmsFragment()
        val bundle = Bundle()
        bundle.putString(Constants.BUNDLE_KEY_CMS_SCREEN, cmsScreen)
        cmsFragment.arguments = bundle
        addFragment(R.id.containerHome, this, cmsFragment, true, false)
    }

    /**
     * performLogout turns the progress bar on; this callback turns it off. Local logout() runs
     * after a server success and also on the logout response code. A non-success status only shows
     * the message, and the user stays signed in.
     */
    private fun callLogout() {
        WSUtils.client!!.logout(WSUtils.headers).enqueue(object : Callback<SuccessModel> {
            override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {
                if (!isAdded) {
                    return
                }
                setProgressBarVisible(false)
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        logout()
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleErrorBody(response, activity!!, requireView())
                }
            }

            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) {
                    return
                }
                setProgressBarVisible(false)
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Same parsing as handleCompleteProfileErrorBody, for SuccessModel responses; the logout and
     * deactivate calls use it.
     */
    fun handleErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorBody)
            val settings = jsonObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val msg = settings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, msg)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Shows a non-cancelable-flagged confirmation through AlertManager. Its listener checks the
     * network, then turns on the progress bar and starts callLogout.
     */
    fun performLogout() {
        AlertManager.displayDialog(
            activity,
            false,
            getString(R.string.alert_are_you_sure_want_to_logout),
            getString(R.string.logout),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { di, id ->
                if (NetworkUtils.isOnline(
                        activity,
                        true,
                        isSHowConnectedMessage = true,
                        showNoInternetDialog = true
                    )
                ) {
                    setProgressBarVisible(true)
                    callLogout()
                }
            })
    }


    /**
     * On success, the server message is shown in a dialog, and logout() runs only when that dialog
     * is confirmed while an activity is still attached. A non-success status shows the message and
     * leaves the switch on.
     */
    private fun callDeActivateAccount() {
        WSUtils.client!!.deactivateAccount(WSUtils.headers).enqueue(object : Callback<SuccessModel> {
            override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {
                if (!isAdded) {
                    return
                }
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.displayDialog(
                            activity,
                            getString(R.string.app_name),
                            message,
                            DialogInterface.OnClickListener { di, id ->
                                if (activity != null) {
                                    di.dismiss()
                                    logout()
                                }
                            })
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleErrorBody(response, activity!!, requireView())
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
     * Releases the face detector set up in initializeComponent.
     */
    override fun onDestroy() {
        super.onDestroy()
        GlideFaceDetector.releaseDetector()
    }

    /**
     * Receives the picker's result. A null or empty path is ignored; any other path is stored and
     * uploaded with the add flag.
     */
    private val profileImagePicker: ImagePickerDialog.ImageSelector = object : ImagePickerDialog.ImageSelector {
        override fun onImageSelected(path: String?, position: Int, type: String?) {
            if (!TextUtils.isEmpty(path)) {
                imageProfileLocalPath = path
                Log.e("TAG", "imagepath : $imageProfileLocalPath")
                callEditProfilePic(WSConstants.WS_PARAM_ADD)
            }
        }
    }

    /**
     * Returns null for a null or empty path; the add branch of callEditProfilePic dereferences the
     * result with !!.
     */
    private fun getImageFile(imagePath: String): File? {
        return if (!TextUtils.isEmpty(imagePath)) File(imagePath) else null
    }

    /**
     * Builds a plain-text part holding the flag. Add also attaches the stored file as a multipart
     * part under WS_PARAM_PROFILE_IMAGE, while delete sends no file part. On success, add shows
     * the local file at once, and delete passes an empty path together with the profile
     * placeholder. Both then cache the server's avatar and thumbnail in Preference and pass the
     * thumbnail to the avatar listener.
     */
    private fun callEditProfilePic(flag: String) {
        var call: Call<ProfileAvtarResponse>? = null
        val profileActionFlag: RequestBody =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), flag)
        when (flag) {
            WSConstants.WS_PARAM_ADD -> {
                val imageProfileFile = getImageFile(imageProfileLocalPath!!)
                val avatar = WSUtils.getFileMultiPart(
                    activity!!, WSConstants.WS_PARAM_PROFILE_IMAGE, imageProfileFile!!
                )
                call = WSUtils.client!!.updateProfile(WSUtils.headers, profileActionFlag, avatar!!)
            }

            WSConstants.WS_PARAM_DELETE -> {
                call = WSUtils.client!!.updateProfile(WSUtils.headers, profileActionFlag, null)
            }
        }

        // The progress bar is shown only after a call exists; each callback path hides it after
        // its isAdded check.
        setProgressBarVisible(true)
        call!!.enqueue(object : Callback<ProfileAvtarResponse> {
            override fun onResponse(call: Call<ProfileAvtarResponse>, response: Response<ProfileAvtarResponse>) {
                if (!isAdded) return
                setProgressBarVisible(false)
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {

                        setProgressBarVisible(false)
                        when (flag) {
                            WSConstants.WS_PARAM_ADD -> {
                                ImageLoader.loadCenterCropImage(
                                    activity,
                                    requireView().findViewById<CircleImageView>(R.id.ivProfilePic),
                                    imageProfileLocalPath,
                                    R.drawable.ic_placeholder_profile
                                )
                            }

                            WSConstants.WS_PARAM_DELETE -> {
                                ImageLoader.loadCenterCropImage(
                                    activity, requireView().findViewById<CircleImageView>(R.id.ivProfilePic),
                                    "",
                                    R.drawable.ic_placeholder_profile
                                )
                            }
                        }

                        Preference.getInstance().save(Preference.PREFERENCE_USER_PHOTO, data.avatar)
                        Preference.getInstance().save(Preference.PREFERENCE_USER_THUMB_PHOTO, data.thumb_avatar)
                        profileAvtarEditListner?.onProfileAvtarEdit(data.thumb_avatar)
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleEditProfilePicErrorBody(
                        response,
                        activity!!,
                        requireView()
                    )
                }
            }

            override fun onFailure(call: Call<ProfileAvtarResponse>, t: Throwable) {
                if (!isAdded) return
                setProgressBarVisible(false)
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Same error-body parsing as the other handlers, for avatar responses.
     */
    fun handleEditProfilePicErrorBody(response: Response<ProfileAvtarResponse>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorBody)
            val settings = jsonObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val msg = settings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, msg)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * The user id defaults to 0 when none is stored. profileData is replaced from the body before
     * the status is checked, so a non-success response also overwrites it; only a success status
     * paints the screen.
     */
    private fun callgetUserProfile() {
        val headers = WSUtils.headers
        val id = Preference.getInstance()[Preference.PREFERENCE_USER_ID, 0]
        WSUtils.client!!.getUserProfile(headers, id).enqueue(object : Callback<ProfileModel?> {
            override fun onResponse(call: Call<ProfileModel?>, response: Response<ProfileModel?>) {
                if (!isAdded) return
                setProgressBarVisible(false)
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    profileData = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        setUserData(profileData!!)
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleProfileErrorBody(
                        response,
                        activity!!,
                        requireView()
                    )
                }
            }

            override fun onFailure(call: Call<ProfileModel?>, t: Throwable) {
                if (!isAdded) return
                setProgressBarVisible(false)

                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * The name goes into both the label and the edit field so editing starts from the saved value.
     * tvFollowerFollowingCount gets the raw following count, unformatted. The method ends by
     * showing svMain, which loadData hid.
     */
    private fun setUserData(profileData: ProfileData) {
        // The text fields are filled only when the name label is found in the current view.
        if (requireView().findViewById<AppCompatTextView>(R.id.tvUserNameView) != null) {

            setTextualData(requireView().findViewById(R.id.tvUserNameView), profileData.name)
            setTextualData(requireView().findViewById(R.id.tvUserName), profileData.name)
            setTextualData(requireView().findViewById(R.id.tvMobileNo_), profileData.mobile)
            setTextualData(
                requireView().findViewById(R.id.tvFollowerFollowingCount),
                profileData.following_count.toString()
            )
        }
        ImageLoader.loadCenterCropImage(
            activity, requireView().findViewById<CircleImageView>(R.id.ivProfilePic),profileData.avatar,
            R.drawable.ic_placeholder_profile
        )

        // Followers get only the following count. Members also get formatted follower and post
        // counts with singular or plural labels: followers_count 1 picks single_follower, while 0
        // or 2 picks multiple_follower. Any other user type skips the counts.
        when (profileData.user_type) {
            WSConstants.WS_PARAM_FOLLWER -> {
                setFollwingCount()
            }
            WSConstants.WS_PARAM_MEMBER -> {
                setTextualData(requireView().findViewById(R.id.tvFollowersCount), Util.formatValue(profileData.followers_count.toDouble()))
                setTextualData(requireView().findViewById(R.id.tvPostCount), Util.formatValue(profileData.post_count.toDouble()))
                setFollwingCount()
                if(profileData.followers_count==1) setTextualData(requireView().findViewById(R.id.lblFollower), getString(R.string.single_follower)) else setTextualData(requireView().findViewById(R.id.lblFollower), getString(R.string.multiple_follower))
                if(profileData.post_count==1)setTextualData(requireView().findViewById(R.id.lblPost), getString(R.string.single_post)) else setTextualData(requireView().findViewById(R.id.lblPost), getString(R.string.multiple_post))

            }
            else ->{

            }

        }

        Preference.getInstance().save(Preference.PREFERENCE_USER_PHOTO, profileData.avatar)
        Preference.getInstance().save(Preference.PREFERENCE_USER_THUMB_PHOTO, profileData.thumb_avatar)
        // Caches the subscription flag; onResume sets the prime row from
        // Preference.isSubscribedUser().
        Preference.getInstance().save("KEY_IS_SUBSCRIBED_USER", profileData.is_subscribe)

        requireView().findViewById<ScrollView>(R.id.svMain).visibility=View.VISIBLE

        manageSubscriptionVisibility(profileData.is_subscribe)



    }

    /**
     * Subscribed users never see the become-prime-member row.
     */
    private fun manageSubscriptionVisibility(isSubscribedUser: Boolean) {
        requireView().findViewById<RelativeLayout>(R.id.rlBecomePrimeMember).visibility =
            if (isSubscribedUser) View.GONE else View.VISIBLE
    }

    /**
     * Reads the profileData field, not a parameter. following_count 1 gives the single_folling
     * label; any other count, 0 included, gives multiple_following.
     */
    fun setFollwingCount() {
        setTextualData(requireView().findViewById(R.id.tvFollowingCount), Util.formatValue(profileData!!.following_count.toDouble()))
        if(profileData!!.following_count==1)
            setTextualData(requireView().findViewById(R.id.lblFollowing), getString(R.string.single_folling))

        else setTextualData(requireView().findViewById(R.id.lblFollowing), getString(R.string.multiple_following))
    }

    /**
     * Same error-body parsing as the other handlers, for profile fetches.
     */
    fun handleProfileErrorBody(response: Response<ProfileModel?>, activity: Activity, view: View) {
        try {
            val errorBody = response.errorBody()!!.string()
            val jsonObject = JSONObject(errorBody)
            val settings = jsonObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val msg = settings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, msg)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Null or empty data clears the view to empty text. Edit fields work here too, because they
     * are TextView subclasses.
     */
    private fun setTextualData(textView: TextView, data: String?) {
        textView.text = if (TextUtils.isEmpty(data)) "" else data
    }

    /**
     * Refetches each time the fragment is shown again. It calls the service directly, skipping
     * loadData's network check and progress bar.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            callgetUserProfile()
        }
    }

    /**
     * Implemented by a host that shows the avatar elsewhere; it receives the new thumbnail path.
     */
    interface OnProfileAvtarEdit {
        fun onProfileAvtarEdit(newAvtarPath: String?)
    }

    /**
     * Stores the listener that callEditProfilePic notifies after a successful avatar change.
     */
    fun setPeofilePicEditListner(profileAvtarEditListner: OnProfileAvtarEdit) {
        this.profileAvtarEditListner = profileAvtarEditListner
    }

    /**
     * Must run before the suggested-celebs row is used, since that branch dereferences the
     * listener with !!.
     */
    fun setOnFollowListener(followListener: OnFollowUnFollowCelebs){
        mOnFollowUnFollowCelebs = followListener
    }

    /**
     * Updates the prime row from the stored flag on each resume, before any fresh profile response
     * arrives.
     */
    override fun onResume() {
        super.onResume()
        manageSubscriptionVisibility(Preference.getInstance().isSubscribedUser())
    }
}
