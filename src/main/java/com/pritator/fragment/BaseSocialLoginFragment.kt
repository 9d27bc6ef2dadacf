/*
 * Signs a user in with Facebook and then with the app server, and routes the user to the next
 * screen. A click on the Facebook button starts the Facebook login. The result returns through
 * onActivityResult to the callback registered in initializeFacebook. That callback fetches the
 * profile through the Graph API, builds a SocialLoginRequestModel from it and posts it to the
 * server. A successful reply is stored in Preference and decides which screen follows. fbfullName
 * and loginModel carry data from the Facebook steps into the server step.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.pritator.R
import com.pritator.activity.HomeActivity
import com.pritator.activity.InappSubscriptionActivity
import com.pritator.model.login.LoginData
import com.pritator.model.login.LoginResponse
import com.pritator.model.login.SocialLoginRequestModel
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Base for login screens that sign in with Facebook and then with the server. The subclass layout
 * holds a button with id btnFaceBook, and clicks reach this class through onClick.
 */
abstract class BaseSocialLoginFragment : BaseFragment(){

    /**
     * Time of the last accepted click, from elapsedRealtime. It starts at 0, so the first click
     * passes once the device has been up longer than the click interval.
     */
    private var lastClickedTime: Long = 0

    /**
     * Set in parseFacebookData and handed to WhatYourNameFragment on the follower path. It stays
     * empty if no profile was parsed.
     */
    private var fbfullName:String = ""

    //FACEBOOK
    private var fbCallbackManager: CallbackManager? = null

    /**
     * Rebuilt on every profile parse, then passed by value to callLoginWithSocial.
     */
    private var loginModel: SocialLoginRequestModel? = null

    /**
     * initializeFacebook runs before the button gets its listener, so fbCallbackManager exists
     * before any login result can reach onActivityResult, which dereferences it with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeFacebook()

        val btnLoginFacebook = view.findViewById<Button>(R.id.btnFaceBook)

        // The safe call lets a subclass layout without btnFaceBook skip the listener instead of
        // crashing.
        btnLoginFacebook?.setOnClickListener(this)

        // Logs the Base64 SHA digest of each signing signature of the named package. A missing
        // package or algorithm is caught and ignored, and nothing else here depends on the output.
        try {
            val info = activity!!.packageManager.getPackageInfo(
                "com.akaapp",
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NoSuchAlgorithmException) {
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // A click is dropped when it comes sooner than MAX_CLICK_INTERVAL after the last accepted
        // one. If the interval were 1000 ms, a click 400 ms after the last would return here and
        // leave lastClickedTime unchanged.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        // Only btnFaceBook is handled here. Other ids are left to super.onClick.
        when (v.id) {
            R.id.btnFaceBook -> {
                loginWithFacebook()
            }
        }
    }

    companion object {
        /**
         * Used only in onActivityResult, where results with this request code are not forwarded to
         * Facebook.
         */
        private val RC_SIGN_IN = 9001
    }

    private fun loginWithFacebook() {
        // Passing the fragment makes the Facebook result arrive in this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
    }

    /**
     * Only ID through LAST_NAME are read back when parsing. DATA and URL are not part of the
     * requested field list.
     */
    private object FacebookFields {
        internal val ID = "id"
        internal val EMAIL = "email"
        internal val FIRST_NAME = "first_name"
        internal val LAST_NAME = "last_name"
        internal val PICTURE = "picture"
        internal val DATA = "data"
        internal val URL = "url"

        /**
         * Builds the value "id,email,first_name,last_name,picture" for the Graph request.
         */
        internal val fields: String
            get() = ID + "," + EMAIL + "," + FIRST_NAME + "," + LAST_NAME + "," + PICTURE
    }

    private fun initializeFacebook() {
        // A new manager is created on each onViewCreated, and the callback is registered on it
        // through the shared LoginManager instance.
        fbCallbackManager = CallbackManager.Factory.create()

        val loginManager: LoginManager = LoginManager.getInstance()
        loginManager.registerCallback(
            fbCallbackManager!!,
            object : FacebookCallback<LoginResult?> {
                override fun onSuccess(loginResult: LoginResult?) {
                    // The !! throws if the SDK ever passes a null result.
                    getFacebookProfileData(loginResult!!)
                }

                // Nothing was shown yet, so a cancel needs no cleanup.
                override fun onCancel() {}
                override fun onError(exception: FacebookException?) {
                    // Shows the SDK error text. The !! throws if the exception is null.
                    Toast.makeText(this@BaseSocialLoginFragment.activity, exception!!.message, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    private fun getFacebookProfileData(loginResult: LoginResult) {
        // This dialog is dismissed in the Graph callback before parsing. callLoginWithSocial then
        // shows its own.
        displayProgressDialog()

        val request = GraphRequest.newMeRequest(loginResult.accessToken, object : GraphRequest.GraphJSONObjectCallback{
            override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?) {
                dismissProgressDialog()
                parseFacebookData(jsonObject)
                // Logs out of Facebook once the profile is read. Later sign-in state comes only
                // from the server reply saved in Preference.
                LoginManager.getInstance().logOut()
            }

        })

        val parameters = Bundle()

        // Without this restriction the Graph me request would not return email or the name parts.
        parameters.putString("fields", FacebookFields.fields)
        request.parameters = parameters
        request.executeAsync()
    }

    private fun parseFacebookData(`object`: JSONObject?) {
        // On a null profile nothing more happens. No server call is made, and the dialog has
        // already been dismissed.
        if (`object` != null) {
            val facebookId = `object`.optString(FacebookFields.ID)
            val email = `object`.optString(FacebookFields.EMAIL)
            val first_name = `object`.optString(FacebookFields.FIRST_NAME)
            val last_name = `object`.optString(FacebookFields.LAST_NAME)


            // optString returns an empty string for a missing key. First name "Ana" with no last
            // name gives "Ana " with a trailing space.
            fbfullName = "$first_name $last_name"

            Log.e("FullName", fbfullName)

            setUserData(facebookId, email, fbfullName)
        }
    }

    /**
     * Fills the request in order: profile values, the platform constant, then the push token. The
     * model is then sent at once.
     */
    private fun setUserData(id: String, email: String, personName: String) {
        loginModel = SocialLoginRequestModel()

        loginModel!!.email = email
        loginModel!!.name = personName
        loginModel!!.facebook_id = id
        loginModel!!.device_platform = WSConstants.WS_PARAM_DEVICE_PLATFORM

        Log.e("BaseSocialLoginFragment", "device token loaded")

        // The !! throws if no FCM token has been stored in Preference yet.
        loginModel!!.device_token = Preference.getInstance().fcmToken!!

        callLoginWithSocial(loginModel!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every request code other than RC_SIGN_IN goes to the Facebook callback manager, which
        // triggers onSuccess, onCancel or onError.
        if (requestCode != RC_SIGN_IN) {
            fbCallbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun callLoginWithSocial(loginModel: SocialLoginRequestModel) {

        // When offline, it returns before showing the progress dialog, so no dialog is left open.
        if (!NetworkUtils.isOnline(
                activity,
                true,
                true,
                true
            )
        ) return

        displayProgressDialog()

        WSUtils.client!!.loginWithFB(loginModel).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                dismissProgressDialog()
                // An answer that arrives after the screen closed is dropped.
                if (view == null) return
                if (response.isSuccessful) {

                    // Assumes a successful response always has a body, settings and data. A null
                    // body throws here.
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    val data: LoginData = response.body()!!.data

                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // The user type must be saved before the branch below reads
                        // Preference.getInstance().userType.
                        Preference.getInstance().save(Preference.PREFERENCE_USER_ID, data.id)
                        Preference.getInstance().save(Preference.PREFERENCE_ACCESS_TOKEN, data.token)
                        Preference.getInstance().save(Preference.PREFERENCE_USER_TYPE, data.user_type)
                        Preference.getInstance().save(Preference.PREFERENCE_USER_FULL_NAME, data.name)
                        Preference.getInstance().save(Preference.PREFERENCE_PHONE, data.mobile)
                        Preference.getInstance().save(Preference.PREFERENCE_USER_PHOTO, data.avatar)
                        Preference.getInstance().save(Preference.PREFERENCE_USER_THUMB_PHOTO, data.thumb_avatar)
                        Preference.getInstance().save(Preference.KEY_IS_PROFILE_COMPLETED, data.is_profile_completed)
                        Preference.getInstance().save(Preference.KEY_IS_FIRST_POST_ADDED, data.is_post_added)
                        Preference.getInstance().save("KEY_IS_SUBSCRIBED_USER", data.is_subscribe)

                        // An empty or null facebook_id in the reply marks the account as
                        // non-Facebook, even though this request came through Facebook.
                        if(TextUtils.isEmpty(data.facebook_id)){
                            Preference.getInstance().save(Preference.KEY_IS_SOCIAL_FACEBOOK_LOGIN, false)
                        }else{
                            Preference.getInstance().save(Preference.KEY_IS_SOCIAL_FACEBOOK_LOGIN, true)
                        }


                        // The forgot-password flag is checked before the role checks, so it wins
                        // over both home paths.
                        if (data.is_forgot_password) {
                            addFragment(R.id.containerLogin, this@BaseSocialLoginFragment, ChangePasswordFragment(), true, false)
                        } else {

                            // A member goes home only once a post has been added. Otherwise
                            // MemberIntoductionFragment replaces this screen.
                            if (Preference.getInstance().userType == WSConstants.WS_PARAM_MEMBER) {


                                Log.e(TAG + "is_post_added", data.is_post_added.toString())

                                if (data.is_post_added) {
                                    launchHomeActivity()
                                } else {
                                    replaceFragment(
                                        R.id.containerLogin,
                                        fragmentManager,
                                        MemberIntoductionFragment(),
                                        true,
                                        false
                                    )
                                }

                            } else if (Preference.getInstance().userType == WSConstants.WS_PARAM_FOLLWER) {
                                // A follower goes home only with a completed profile. Otherwise
                                // WhatYourNameFragment opens, prefilled with the Facebook name. A
                                // user type matching neither branch stays on this screen.
                                if (data.is_profile_completed) {
                                    launchHomeActivity()
                                } else {
                                    val frag = WhatYourNameFragment()
                                    val bundle = Bundle()
                                    bundle.putByte(
                                        Constants.FROM,
                                        Constants.FROM_BASESOCIALLOGIN_FRAGMENT
                                    )
                                    bundle.putString(Constants.BUNDLE_FACEBOOK_FULLNAME, fbfullName)
                                    frag.arguments = bundle
                                    replaceFragment(
                                        R.id.containerLogin,
                                        fragmentManager,
                                        frag,
                                        true,
                                        false
                                    )
                                }
                            }
                        }
                    } else {
                        // The server answered with a non-success status, and its message is shown
                        // as is.
                        AlertManager.showSnackBar(
                            activity,
                            view,
                            true,
                            message
                        )
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // The logout response code shows the HTTP message, then calls logout.
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    // The !! on activity and view holds because the null-view guard above has
                    // already returned.
                    handleErrorBodySocial(response, activity!!, view!!)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(TAG, "onFailure")
                dismissProgressDialog()
                // A failure that arrives after the view is gone returns before building a
                // snackbar.
                if (view == null) return
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    private fun launchInAppSubscriptionActivity() {
        startActivity(Intent(activity, InappSubscriptionActivity::class.java))
        activity!!.finish()
    }

    /**
     * Finishing the hosting activity keeps Back from returning to the login screen.
     */
    private fun launchHomeActivity() {
        startActivity(Intent(activity, HomeActivity::class.java))
        activity!!.finish()
    }

    fun handleErrorBodySocial(
        response: Response<LoginResponse>,
        activity: Activity,
        view: View
    ) {
        try {
            // Reads settings.message from the error body JSON. A null body, bad JSON or a missing
            // settings object throws. The catch then shows the exception message instead.
            val bodyString: String = response.errorBody()!!.string()
            val jObj = JSONObject(bodyString)
            val jsonObject: JSONObject = jObj.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            AlertManager.showSnackBar(activity, view, true, jsonObject.optString(WSConstants.WS_STATUS_MESSAGE))
        } catch (exception: Exception) {
            AlertManager.showSnackBar(activity, view, true, exception.message)
        }
    }

}
