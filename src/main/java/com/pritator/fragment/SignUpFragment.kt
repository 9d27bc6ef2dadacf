/*
 * Runs a sign-up screen. A tap on the sign-up button must pass a click throttle and an online
 * check. Then the isValidData getter checks the form fields one by one, and on success leaves a
 * RegisterRequestModel in registerModel. callRegisterUser sends that model through the WSUtils
 * client, with a progress dialog shown until a callback answers. A success status opens a dialog
 * whose button swaps in LoginFragment. Any other outcome shows a snackbar, and the logout response
 * code also calls logout().
 */
package com.pritator.fragment

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pritator.R
import com.pritator.model.register.RegisterRequestModel
import com.pritator.model.register.RegisterResponse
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

class SignUpFragment : BaseSocialLoginFragment() {

    /**
     * Time of the last click that got through, taken from elapsedRealtime. It is updated only when
     * a click passes the throttle, so a burst of taps is measured from the first accepted tap and
     * not from the latest one.
     */
    private var lastClickedTime: Long = 0
    /**
     * Set only by isValidData after every check passes. onClick reads it with !! right after a
     * true result, which is what keeps that non-null assertion from failing.
     */
    private var registerModel: RegisterRequestModel? = null

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_signup
    }

    override fun initializeComponent(view: View) {

        // The fragment itself is the listener for all three views. btnFaceBook has no branch in
        // this class's when, so any handling of it comes from super.onClick.
        val tvSignIn = requireView().findViewById<TextView>(R.id.tvSignIn)
        tvSignIn.setOnClickListener(this)

        val btnSignUp = requireView().findViewById<Button>(R.id.btnSignUp)
        btnSignUp.setOnClickListener(this)

        val btnFaceBook = requireView().findViewById<Button>(R.id.btnFaceBook)
        btnFaceBook.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        super.onClick(v)
        // super.onClick has already run above, so the base class sees every tap; only the branches
        // below are throttled.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.btnSignUp -> {
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    // Validation runs only when online. Its side effects (snackbar, focus, filling
                    // registerModel) are skipped entirely offline.
                    if (isValidData) {
                        callRegisterUser(registerModel!!)
                    }
                }
            }
            R.id.tvSignIn -> {
                replaceFragment(R.id.containerLogin, fragmentManager, LoginFragment(), true, false)
            }
        }
    }

    /**
     * A getter with side effects. It re-reads the fields on every access and stops at the first
     * failed check, in this order: full name, email empty, email format, password empty, password
     * rule, confirmation empty, match. On a failure it shows a snackbar and focuses the failing
     * field; on success it replaces registerModel. Every value is trimmed first, so a field of
     * only spaces counts as empty.
     */
    private val isValidData: Boolean
        private get() {
            val etFullName = requireView().findViewById<EditText>(R.id.etFullName)
            val fname = etFullName.text.toString().trim()

            val etEmail = requireView().findViewById<EditText>(R.id.etEmail)
            val email = etEmail.text.toString().trim()

            val etPassword = requireView().findViewById<EditText>(R.id.etPassword)
            val password = etPassword.text.toString().trim()

            val etConfirmPassword = requireView().findViewById<EditText>(R.id.etConfirmPassword)
            val confirmPassword = etConfirmPassword.text.toString().trim()

            if (fname.isEmpty()) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.alert_enter_full_name)
                )

                val etFullName = requireView().findViewById<EditText>(R.id.etFullName)
                etFullName.requestFocus()
                return false
            }

            if (email.isEmpty()) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.alert_enter_email_address)
                )

                val etEmail = requireView().findViewById<EditText>(R.id.etEmail)
                etEmail.requestFocus()
                return false
            }

            if (!Util.isValidEmailId(email)) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.alert_enter_valid_email_address)
                )

                val etEmail = requireView().findViewById<EditText>(R.id.etEmail)
                etEmail.requestFocus()
                return false
            }

            if (password.isEmpty()) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.alert_enter_password)
                )

                val etPassword = requireView().findViewById<EditText>(R.id.etPassword)
                etPassword.requestFocus()
                return false
            }
            if (!Util.isValidPassword(password)) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.password_validation_message)
                )

                val etPassword = requireView().findViewById<EditText>(R.id.etPassword)
                etPassword.requestFocus()
                return false
            }

            if (confirmPassword.isEmpty()) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.alert_enter_confirm_passwrod)
                )

                val etConfirmPassword = requireView().findViewById<EditText>(R.id.etConfirmPassword)
                etConfirmPassword.requestFocus()
                return false
            }

            // Both sides are trimmed, so "abc " and "abc" are equal here and the password is sent
            // as "abc".
            if (password != confirmPassword) {
                AlertManager.showSnackBar(
                    activity,
                    true,
                    getString(R.string.alert_password_and_confirm_password_must_be_same)
                )

                val etConfirmPassword = requireView().findViewById<EditText>(R.id.etConfirmPassword)
                etConfirmPassword.requestFocus()
                return false
            }

            // A new model is built on each successful check, so values from an earlier attempt
            // never carry over.
            registerModel = RegisterRequestModel()
            registerModel!!.email = email
            registerModel!!.password = password
            registerModel!!.fullName = fname

            return true
        }

    /**
     * The progress dialog is shown before enqueue and dismissed first in both callbacks, before
     * the view check. It therefore closes even when the screen is gone by the time the answer
     * arrives.
     */
    private fun callRegisterUser(registerModel: RegisterRequestModel) {
        displayProgressDialog()
        val call = WSUtils.client!!.registerUser(registerModel)
        call.enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>?, response: Response<RegisterResponse>?) {
                dismissProgressDialog()
                // An answer that arrives after the screen closed is dropped.
                if (view == null) return
                if (response!!.isSuccessful) {
                    val registerResponse = response.body()
                    val setting = registerResponse!!.settings
                    val status = setting.status
                    val message = setting.message

                    // A successful HTTP response can still carry a failure status in its settings;
                    // that case shows the server message in a snackbar instead of the dialog.
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.displayDialog(activity, getString(R.string.app_name), message, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                                // The dialog button may be pressed after the fragment has lost its
                                // activity; in that case nothing is replaced.
                                if (activity == null) {
                                    return
                                }
                                val fragment = LoginFragment()
                                val bundle = Bundle()
                                // The new LoginFragment gets its arguments with
                                // FROM_SIGNUP_FRAGMENT stored as a byte under the Constants.FROM
                                // key.
                                bundle.putByte(Constants.FROM, Constants.FROM_SIGNUP_FRAGMENT)
                                fragment.arguments = bundle
                                replaceFragment(R.id.containerLogin, fragmentManager, fragment, true, false)
                            }
                        })
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else {
                    // error case
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        // For the logout response code, the HTTP reason phrase is shown before
                        // logout() is called.
                        AlertManager.showSnackBar(
                            activity,
                            view,
                            true,
                            response.message()
                        )
                        logout()
                    } else {
                        // The !! assertions here are reached only after the view-null check above
                        // has passed.
                        handleErrorBody(response, activity!!, view!!)
                    }
                }
            }

            // Called on a transport or conversion failure. Only a generic message is shown; the
            // Throwable is not used.
            override fun onFailure(call: Call<RegisterResponse>?, t: Throwable?) {
                dismissProgressDialog()
                if (view == null) return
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
     * Reads the error body as JSON and shows the message string from its settings object. A
     * missing body, unparsable JSON or a missing settings object throws, and the catch shows that
     * exception's message instead. If only the message key is missing, optString yields an empty
     * string.
     */
    fun handleErrorBody(response: Response<RegisterResponse>, activity: Activity, view: View) {
        try {
            val responseError = response.errorBody()!!.string()
            AlertManager.showSnackBar(
                activity, view, true,
                JSONObject(responseError).optJSONObject(WSConstants.WS_STATUS_SETTINGS).optString(WSConstants.WS_STATUS_MESSAGE)
            )
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    override fun reloadData() {}
}
