/*
 * Drives the profile-picture step: the camera button opens ImagePickerDialog, whose selector
 * callback stores the chosen path in imageProfileLocalPath and, when online, starts
 * callUploadProfile. A successful upload shows the local image and saves the server's avatar URLs
 * in Preference. Next and Skip both open HomeActivity. Whenever the view is destroyed, a
 * complete-profile request is sent with the saved full name, and a success status sets the
 * profile-completed flag in Preference.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatTextView

import com.pritator.R
import com.pritator.activity.HomeActivity
import com.pritator.activity.InappSubscriptionActivity
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.dialog.ImagePickerDialog
import com.pritator.model.complete_profile.CompleteProfileRequestModel
import com.pritator.model.complete_profile.CompleteProfileResponse
import com.pritator.model.user_avtar_upload.ProfileAvtarResponse
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetProfilePicFragment : BaseFragment() {

    /**
     * Only callCompleteProfile sets this field, and it builds a fresh model on every call.
     */
    private lateinit var completeProfileRequesModel: CompleteProfileRequestModel

    /**
     * Set by the picker callback before callUploadProfile runs, which dereferences it with !!.
     */
    private var imageProfileLocalPath: String? = null

    /**
     * SystemClock.elapsedRealtime of the last accepted click. It starts at 0, so the first click
     * passes once the device has been up longer than the interval.
     */
    private var lastClickedTime: Long = 0

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_set_profilepic
    }

    override fun initializeComponent(view: View?) {
        // Skip is shown and the back button hidden, so this step can only move forward to
        // HomeActivity.
        requireView().findViewById<View>(R.id.dividerView).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.VISIBLE

        requireView().findViewById<ImageButton>(R.id.header_ibBack).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.ibCamera).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibNext).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
        setProgressBarVisible(false)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        //Prevent user to do a fast double click
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) return
        // A rejected click returns before this line, so the window is always measured from the
        // last accepted click.
        lastClickedTime = SystemClock.elapsedRealtime()

        // view!! throws if the click carries a null view.
        when (view!!.id) {
            R.id.ibCamera -> {
                val imagePickerDialog = ImagePickerDialog()
                val bundle=Bundle()
                // The byte FROM_SET_PROFILE_PIC is stored under Constants.FROM for the dialog to
                // read.
                bundle.putByte(Constants.FROM, Constants.FROM_SET_PROFILE_PIC)
                imagePickerDialog.arguments=bundle
                //Set the Select Listner
                imagePickerDialog.setImageSelector(profileImagePicker)
                //Show the Picker
                fragmentManager?.let { imagePickerDialog.show(it, SetProfilePicFragment::class.simpleName) }
            }

            // Next and Skip do the same thing, so the picture is optional.
            R.id.tvSkip,R.id.ibNext -> launchHomeActivity()

        }
    }

    private fun launchHomeActivity() {
        startActivity(Intent(activity, HomeActivity::class.java))
        // Finishing the activity removes this screen from the back stack. activity!! throws if the
        // fragment is detached.
        activity!!.finish()
    }

    /**
     * A null or empty path is ignored. When offline, the path is still stored and logged, but no
     * upload starts.
     */
    private val profileImagePicker: ImagePickerDialog.ImageSelector = object : ImagePickerDialog.ImageSelector {
        override fun onImageSelected(imagePath: String?, position: Int, type: String?) {
            if (!TextUtils.isEmpty(imagePath)) {
                this@SetProfilePicFragment.imageProfileLocalPath = imagePath
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    // Next stays disabled and Skip hidden while the upload runs. Next is
                    // re-enabled when the upload ends, unless a 401 logs the user out.
                    requireView().findViewById<ImageButton>(R.id.ibNext).isEnabled=false
                    requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.GONE

                    callUploadProfile()
                }
                Log.e(
                    "TAG",
                    "imagepath : " + this@SetProfilePicFragment.imageProfileLocalPath
                )
            }
        }
    }


    private fun launchInAppSubscriptionActivity() {
        startActivity(Intent(activity, InappSubscriptionActivity::class.java))
        activity!!.finish()
    }


    /**
     * Returns null only for an empty path. It does not check that the file exists.
     */
    private fun getImageFile(imagePath: String): File? {
        var imageFile: File? = null
        if (!TextUtils.isEmpty(imagePath)) {
            imageFile = File(imagePath)
        }
        return imageFile
    }

    /**
     * Api call for user profile iamge upload
     */
    private fun callUploadProfile() {

        val typePart =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), WSConstants.WS_PARAM_ADD)

        // A null path or a null File throws here, so the picker callback must have stored a
        // non-empty path first.
        val body = getImageFile(imageProfileLocalPath!!)!!.let {
            WSUtils.getFileMultiPart(activity!!, WSConstants.WS_PARAM_PROFILE_IMAGE,
                it
            )
        }
        // Every callback branch except the logout code hides this progress bar again.
        setProgressBarVisible(true)
        WSUtils.client!!
            .updateProfile(WSUtils.headers, typePart, body!!)
            .enqueue(object : Callback<ProfileAvtarResponse> {
                override fun onResponse(call: Call<ProfileAvtarResponse>, response: Response<ProfileAvtarResponse>) {
                    // Callbacks that arrive after the fragment is detached are dropped, since
                    // requireView and activity!! would fail.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        val profileAvtarResponse = response.body()
                        // A successful response with an empty body throws here.
                        val status = profileAvtarResponse!!.settings.status
                        val message = profileAvtarResponse.settings.message
                        val data =
                            profileAvtarResponse.data
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            setProgressBarVisible(false)
                            // Shows the local file, not the URL the server returned.
                            ImageLoader.loadImage(
                                activity,
                                requireView().findViewById<CircleImageView>(R.id.ivProfilePic),
                                imageProfileLocalPath
                                ,
                                R.drawable.ic_placeholder_profile
                            )

                            // The server's full and thumbnail avatar URLs are kept for screens
                            // that read these Preference keys.
                            Preference.getInstance().save(
                                Preference.PREFERENCE_USER_PHOTO,
                                data.avatar
                            )
                            Preference.getInstance().save(
                                Preference.PREFERENCE_USER_THUMB_PHOTO,
                                data.thumb_avatar
                            )

                        } else {
                            // A non-success status shows the server's message. Next is still
                            // re-enabled below.
                            AlertManager.showSnackBar(
                                activity,
                                view,
                                true,
                                message
                            )
                         }
                        setProgressBarVisible(false)
                        // Runs for both status outcomes. Skip stays hidden once an upload has
                        // started.
                        requireView().findViewById<ImageButton>(R.id.ibNext).isEnabled=true

                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity,
                            view,
                            true,
                            response.message()
                        )
                        // On the logout code, Next stays disabled and the progress bar is left as
                        // is.
                        logout()
                    } else {
                        setProgressBarVisible(false)
                        requireView().findViewById<ImageButton>(R.id.ibNext).isEnabled=true
                        // Other HTTP errors show the message parsed from the error body.
                        handleErrorBody(response, activity!!, requireView())
                    }
                }

                // Network or conversion failures show a generic message rather than the
                // Throwable's text.
                override fun onFailure(call: Call<ProfileAvtarResponse>, t: Throwable) {
                    if (!isAdded) return
                    setProgressBarVisible(false)
                    requireView().findViewById<ImageButton>(R.id.ibNext).isEnabled=true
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
     * Parses the error body as JSON and shows the message field of its settings object. Any
     * exception, including a missing body, non-JSON text or a missing settings object, falls to
     * the catch, which shows the exception's own message instead.
     */
    fun handleErrorBody(
        response: Response<ProfileAvtarResponse>,
        activity: Activity,
        view: View
    ) {
        try {
            val responseBody =
                response.errorBody()
            // string() consumes the response body, so it can be read only once.
            val jsonString = responseBody!!.string()
            val jsonObject = JSONObject(jsonString)
            val setings =
                jsonObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val message = setings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                message
            )
        } catch (ioe: Exception) {
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                ioe.message
            )
        }
    }

    override fun reloadData() {

    }

    override fun onDestroyView() {
        // Runs before super on every view destruction, including the exit through Next or Skip, so
        // the complete-profile request may be sent more than once.
        callCompleteProfile()
        super.onDestroyView()
    }


    /**
     * Api call to complete profile registration
     */
    private fun callCompleteProfile() {
        completeProfileRequesModel = CompleteProfileRequestModel()
        // Falls back to an empty name when no full name was saved.
        completeProfileRequesModel.name = Preference.getInstance()
            .get(Preference.PREFERENCE_USER_FULL_NAME, "")
        callCompleteProfileApi(completeProfileRequesModel)
    }

    /**
     * This callback touches no views, so it has no isAdded check and can finish after the fragment
     * is gone.
     */
    private fun callCompleteProfileApi(completeProfileRequesModel: CompleteProfileRequestModel) {
        WSUtils.client!!
            .completeUserProfile(WSUtils.headers, completeProfileRequesModel)
            .enqueue(object : Callback<CompleteProfileResponse> {
                override fun onResponse(
                    call: Call<CompleteProfileResponse>,
                    response: Response<CompleteProfileResponse>
                ) {
                    // Only an HTTP success whose body carries the success status sets the flag. A
                    // null body throws, and other statuses and failures are silently ignored.
                    if (response.isSuccessful) {
                        if (response.body()!!.settings.status == WSConstants.WS_STATUS_SUCCESS)
                            Preference.getInstance().save(
                                Preference.KEY_IS_PROFILE_COMPLETED,
                                true
                            )
                    }
                }

                override fun onFailure(call: Call<CompleteProfileResponse>, t: Throwable) {

                }
            })
    }


}
