/*
 * Lets the user ask for a password reset by email. A submit click passes a debounce check, then
 * must be online and pass isValidData before callForgotPassowrd sends the trimmed email with
 * Retrofit's enqueue. The callback always dismisses the progress dialog first and then ignores the
 * result if the view is gone. A success status opens a dialog whose button pops this screen off
 * the back stack. Other outcomes show a snackbar, and a 401 also logs the user out.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import com.pritator.R
import com.pritator.model.forgot_password.ForgotPasswordResponse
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
import java.net.HttpURLConnection

class ForgotPasswordFragment : BaseFragment() {
    private var lastClickedTime: Long = 0
    protected override fun initializeComponent(view: View) {
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        // The skip link and its divider are hidden on this screen.
        requireView().findViewById<AppCompatTextView>(R.id.tvSkip).setVisibility(View.GONE)
        requireView().findViewById<View>(R.id.dividerView).setVisibility(View.GONE)
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_forgot_password
    }

    /**
     * There is nothing to reload, because the screen only sends a request when the user submits.
     */
    override fun reloadData() {}
    override fun onClick(view: View?) {
        super.onClick(view)
        // A click that comes less than MAX_CLICK_INTERVAL ms after the last accepted one is
        // dropped without resetting the timer.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) return
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view!!.id) {
            // The && short-circuits. When offline, isValidData is never evaluated, so no
            // validation snackbar or refocus happens.
            R.id.btnSubmit -> if (NetworkUtils.isOnline(activity, true, true, true) && isValidData) {
                callForgotPassowrd()
            }
        }
    }

    private fun callForgotPassowrd() {
        displayProgressDialog()
        // The email is trimmed here in the same way isValidData trimmed it, so the value sent is
        // the value that was checked.
        val getForgotPassword: Call<ForgotPasswordResponse> = WSUtils.client!!.forgotpassword(requireView().findViewById<EditText>(R.id.etEmail).getText().toString().trim())
        getForgotPassword.enqueue(object : Callback<ForgotPasswordResponse> {
            override fun onResponse(call: Call<ForgotPasswordResponse>, response: Response<ForgotPasswordResponse>) {
                // The dialog is dismissed before the view check so it never stays on screen when
                // the result is dropped.
                dismissProgressDialog()
                // An answer that arrives after the screen closed is dropped.
                if (view == null) return
                if (response.isSuccessful()) {
                    // The HTTP call can succeed while the server status in settings still reports
                    // failure. That case shows the server's message as a snackbar.
                    if (response.body()!!.settings.status == WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.displayDialog(activity, getString(R.string.app_name), response.body()!!.settings.message, DialogInterface.OnClickListener({ dialogInterface: DialogInterface?, i: Int ->
                            if (activity != null) {
                                // The user is taken back only once they tap the dialog's button,
                                // and only if the fragment still has an activity.
                                fragmentManager!!.popBackStack()
                            }
                        }))
                    } else {
                        AlertManager.showSnackBar(activity, view, true, response.body()!!.settings.message)
                    }
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On 401 the HTTP reason phrase is shown before logout runs.
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    // Any other HTTP error is passed to handleErrorBody to pull the server's
                    // message out of the error body.
                    handleErrorBody(response, activity!!, view!!)
                }
            }

            // Called on network failure or when the request or response could not be processed.
            // The user sees a generic error.
            override fun onFailure(call: Call<ForgotPasswordResponse>, t: Throwable) {
                dismissProgressDialog()
                if (view == null) return
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Shows the message field from the settings object of the JSON error body. If parsing fails or
     * settings is absent, the exception's message is shown instead.
     */
    fun handleErrorBody(response: Response<ForgotPasswordResponse>, activity: Activity, view: View) {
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

    private val isValidData: Boolean
        /**
         * Evaluated on every access. It reports only the first rule that fails and moves focus to
         * the field: "   " trims to empty and gives the enter-email alert, while "abc" fails
         * Util.isValidEmailId and gives the valid-email alert.
         */
        private get() {
            val email: String = requireView().findViewById<EditText>(R.id.etEmail).getText().toString().trim()
            if (TextUtils.isEmpty(email)) {
                AlertManager.showSnackBar(activity, true, getString(R.string.alert_enter_email_address))
                requireView().findViewById<EditText>(R.id.etEmail).requestFocus()
            } else if (!Util.isValidEmailId(email)) {
                AlertManager.showSnackBar(activity, true, getString(R.string.alert_enter_valid_email_address))
                requireView().findViewById<EditText>(R.id.etEmail).requestFocus()
            } else {
                return true
            }
            return false
        }
}
