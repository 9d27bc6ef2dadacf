/*
 * Runs the sign-in screen. It checks the email and password fields and sends a LoginRequestModel
 * through WSUtils.client. When the server reports success, it stores the returned user fields in
 * Preference and then picks the next screen. That choice depends first on the forgot-password
 * flag, then on the stored user type and the post-added or profile-completed flag. The member and
 * follower radio buttons set userType and enable or dim the Facebook button. loginModel is built
 * only by isValidData, so callLoginUser must run after it returns true. Taps are debounced through
 * lastClickedTime.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.pritator.R
import com.pritator.activity.HomeActivity
import com.pritator.activity.InappSubscriptionActivity
import com.pritator.model.login.LoginRequestModel
import com.pritator.model.login.LoginResponse
import com.pritator.util.AlertManager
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

class LoginFragment : BaseSocialLoginFragment() {

    /**
     * elapsedRealtime of the last accepted tap. Because it starts at 0, the first tap passes
     * unless the device booted less than MAX_CLICK_INTERVAL ago.
     */
    private var lastClickedTime = 0L
    /**
     * Null until isValidData first succeeds. It is replaced with a new model on every successful
     * validation.
     */
    private var loginModel: LoginRequestModel?=null
    /**
     * Holds the text of the checked role radio button. It is set on sign-in taps and on role taps.
     */
    private var userType: String?=null

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_login
    }

    override fun initializeComponent(rootView: View?) {
        requireView().findViewById<TextView>(R.id.tvSignUp).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSignIn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnFaceBook).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbMember).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbFollower).setOnClickListener(this)

        // The Facebook button starts enabled and opaque. Only a tap on the follower role disables
        // it and dims it to half alpha.
        requireView().findViewById<Button>(R.id.btnFaceBook).isEnabled = true
        requireView().findViewById<Button>(R.id.btnFaceBook).alpha = 1F
        val args: Bundle? = arguments
        if (args != null) {
            // When opened with FROM equal to FROM_SIGNUP_FRAGMENT, the follower role is
            // pre-checked. Setting isChecked does not fire the click listener, so the Facebook
            // button stays enabled and userType is not set here.
            if (args.containsKey(Constants.FROM)) {
                val from = args.getByte(Constants.FROM, Constants.FROM_SIGNUP_FRAGMENT)
                if (from != null) {
                    if (from == Constants.FROM_SIGNUP_FRAGMENT) {
                        requireView().findViewById<RadioButton>(R.id.rbFollower).isChecked = true

                    }
                }
            }
        }

    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Same debounce as the rest of the app. A tap within MAX_CLICK_INTERVAL ms of the last
        // accepted one is dropped before any branch runs.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        when (v.id) {
            // Forgot password is added through addFragment with this fragment, while sign-up
            // replaces the content of containerLogin. Both use the same true/false flags.
            R.id.tvForgotPassword -> {
                addFragment(R.id.containerLogin, this, ForgotPasswordFragment(),true,false)
            }
            R.id.tvSignUp -> {
                replaceFragment(R.id.containerLogin, fragmentManager, SignUpFragment(),true,false)
            }
            R.id.btnSignIn -> {
                val selectedRole = requireView().findViewById<RadioGroup>(R.id.rgRole)
                val radioId: Int = selectedRole.checkedRadioButtonId
                // checkedRadioButtonId is -1 when no role is checked; in that case userType keeps
                // its previous value. The button is looked up through the activity, not the
                // fragment view.
                if (radioId != -1) {
                    val radioButton: RadioButton = requireActivity().findViewById(radioId)
                    userType = radioButton.text.toString()

                }
                // The request is sent only when the device is online and every field passes.
                // isValidData fills loginModel, so the !! holds on this path.
                if (NetworkUtils.isOnline(activity as Activity, true, true, true))
                    if (isValidData())
                        callLoginUser(loginModel!!)

            }

            R.id.rbMember -> {
                requireView().findViewById<Button>(R.id.btnFaceBook).isEnabled = true
                requireView().findViewById<Button>(R.id.btnFaceBook).alpha = 1F
                checkUserType()
            }
            R.id.rbFollower -> {
                requireView().findViewById<Button>(R.id.btnFaceBook).isEnabled = false
                requireView().findViewById<Button>(R.id.btnFaceBook).alpha = 0.5F
                checkUserType()
            }
        }
    }

    /**
     * Copies the checked role's text into userType. It is called only from the role radio taps,
     * where a role has just been checked; a -1 id would give no view for the non-null RadioButton.
     */
    private fun checkUserType() {
        val activity: Activity = requireActivity()
        val selectedRole = requireView().findViewById<RadioGroup>(R.id.rgRole)
        val radioId: Int = selectedRole.checkedRadioButtonId

        val radioButton: RadioButton = activity.findViewById(radioId)
        userType = radioButton.text.toString()

    }

    /**
     * Checks in order: email not empty, email format via Util.isValidEmailId, then password not
     * empty. The first failure shows a snackbar, focuses that field and returns false. Values are
     * trimmed, so whitespace-only input counts as empty. On success it builds loginModel.
     */
    private fun isValidData(): Boolean {
        val email = requireView().findViewById<EditText>(R.id.etEmailLogin).text.toString().trim()
        val password = requireView().findViewById<EditText>(R.id.etPasswordLogin).text.toString().trim()


        if (TextUtils.isEmpty(email)) {
            AlertManager.showSnackBar(activity as Activity, true, getString(R.string.alert_enter_email_address))
            requireView().findViewById<EditText>(R.id.etEmailLogin).requestFocus()
            return false
        } else if (!Util.isValidEmailId(email)) {
            AlertManager.showSnackBar(activity as Activity, true, getString(R.string.alert_enter_valid_email_address))
            requireView().findViewById<EditText>(R.id.etEmailLogin).requestFocus()
            return false
        } else if (TextUtils.isEmpty(password)) {
            AlertManager.showSnackBar(activity as Activity, true, getString(R.string.alert_enter_password))
            requireView().findViewById<EditText>(R.id.etPasswordLogin).requestFocus()
            return false
        }

        loginModel= LoginRequestModel()
        loginModel!!.email=email
        loginModel!!.password=password
        loginModel!!.device_platform=WSConstants.WS_PARAM_DEVICE_PLATFORM
        // The stored FCM token must be non-null, or validation throws here instead of returning.
        loginModel!!.device_token=Preference.getInstance().fcmToken!!

        return true
    }

    private fun callLoginUser(model: LoginRequestModel)
    {
        // Both callbacks dismiss this dialog first, before checking whether the view still exists.
        displayProgressDialog()
        WSUtils.client!!.loginUser(model).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>,
                                    response: Response<LoginResponse>) {
                dismissProgressDialog()
                // An answer that arrives after the screen closed is dropped.
                if (view == null) return
                if (response.isSuccessful) {
                    // A successful HTTP code still carries an app-level status in settings. Only
                    // WS_STATUS_SUCCESS stores the user; any other status shows settings.message.
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    val interests = response.body()!!.data.interests
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // All user fields are saved before navigation because the role check below
                        // reads the type back from Preference, not from data.
                        Preference.getInstance()!!.save(Preference.PREFERENCE_USER_ID, data.id)
                        Preference.getInstance()!!.save(Preference.PREFERENCE_USER_FULL_NAME, data.name)
                        Preference.getInstance()!!.save(Preference.PREFERENCE_ACCESS_TOKEN, data.token)
                        Preference.getInstance()!!.save(Preference.PREFERENCE_USER_TYPE, data.user_type)
                        Preference.getInstance()!!.save(Preference.PREFERENCE_PHONE, data.mobile)
                        Preference.getInstance()!!.save(Preference.PREFERENCE_USER_PHOTO, data.avatar)
                        Preference.getInstance()!!.save(Preference.PREFERENCE_USER_THUMB_PHOTO, data.thumb_avatar)
                        Preference.getInstance()!!.save(Preference.KEY_IS_PROFILE_COMPLETED, data.is_profile_completed)
                        Preference.getInstance()!!.save(Preference.KEY_IS_FIRST_POST_ADDED, data.is_post_added)
                        Preference.getInstance()!!.save("KEY_IS_SUBSCRIBED_USER", data.is_subscribe)

                        // TextUtils.isEmpty treats both null and empty as true, so either marks
                        // the session as not a Facebook login.
                        if(TextUtils.isEmpty(data.facebook_id)){
                            Preference.getInstance()!!.save(Preference.KEY_IS_SOCIAL_FACEBOOK_LOGIN, false)
                        }else Preference.getInstance()!!.save(Preference.KEY_IS_SOCIAL_FACEBOOK_LOGIN, true)


                        // check forgot password flow

                        if (data.is_forgot_password!!) {
                            // A forgot-password login always goes to ChangePasswordFragment,
                            // before any role routing.
                            addFragment(R.id.containerLogin, this@LoginFragment, ChangePasswordFragment(),true,false)

                        } else {
                            // Example: a member with is_post_added false goes to
                            // MemberIntoductionFragment, and a follower with is_profile_completed
                            // true goes to HomeActivity. A type matching neither constant leaves
                            // the login screen showing.
                            if (Preference.getInstance()!!.userType.equals(WSConstants.WS_PARAM_MEMBER)) { // User Role - is Member, next we need to video upload only

                                // Logs the post-added flag at error level under TAG plus a suffix.
                                Log.e(TAG+"is_post_added",data.is_post_added.toString())

                                if (data.is_post_added!!) {  // this means for video upload is done for member and will directly go to Home Screen
                                    launchHomeActivity()

                                } else { // go for video upload
                                    replaceFragment(R.id.containerLogin, fragmentManager, MemberIntoductionFragment(),true,false)
                                }
                            } else if (Preference.getInstance()?.userType.equals(WSConstants.WS_PARAM_FOLLWER)) {
                                if (data.is_profile_completed!!) {  // this means for picture set upload is done for follower and will directly go to Home Screen
                                    launchHomeActivity()

                                } else {  // go for picture set upload for the first time
                                            replaceFragment(R.id.containerLogin, fragmentManager, SetProfilePicFragment(),true,false)
                                }
                            }
                        }
                    } else
                        AlertManager.showSnackBar(
                            activity as Activity,
                            view,
                            true,
                            message
                        )
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // For LOGOUT_RESPONSE_CODE, the HTTP status message is shown before logout
                    // runs.
                    AlertManager.showSnackBar(
                        activity as Activity,
                        view,
                        true,
                        response.message()
                    )
                    logout()
                } else {
                    // Any other HTTP error is reported from the error body, with the activity and
                    // view asserted non-null.
                    handleErrorBody(response, activity!!, view!!)
                }
            }

            // Network or conversion failures show only the generic error text. The callback is
            // skipped if the view is gone.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                dismissProgressDialog()
                if (view == null) return
                AlertManager.showSnackBar(
                    activity as Activity,
                    view,
                    true,
                    getString(R.string.alert_some_error)
                )
            }
        })
    }

    /**
     * Finishing the activity removes the login screen, so Back from HomeActivity does not return
     * to it.
     */
    private fun launchHomeActivity(){
        startActivity(Intent(requireActivity(), HomeActivity::class.java))
        requireActivity().finish()
    }

    /**
     * Follows the same start-then-finish pattern as launchHomeActivity, but for
     * InappSubscriptionActivity.
     */
    private fun launchInAppSubscriptionActivity(){
        startActivity(Intent(requireActivity(), InappSubscriptionActivity::class.java))
        requireActivity().finish()
    }

    override fun reloadData() {}

    /**
     * Expects a JSON error body containing settings.message. A null body, bad JSON or a missing
     * settings object throws, and that exception's message is shown instead.
     */
    fun handleErrorBody(response: Response<LoginResponse>, activity: Activity, view: View) {
        try {
            val jObjError = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                jObjError.optJSONObject(WSConstants.WS_STATUS_SETTINGS).optString(WSConstants.WS_STATUS_MESSAGE)
            )
        }catch (ex: Exception){
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                ex.message
            )
        }
    }

}
