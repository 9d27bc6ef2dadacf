/*
 * Lets a signed-in user change their password through a three-field form. A tap on the change
 * button must pass the click-interval check and an online check first. Then isValidData reads and
 * checks the fields, and only when every check passes does it store a filled
 * ChangePasswordRequestModel in changePasswordModel, which onClick hands to callChangePassword.
 * That call shows a progress dialog and enqueues the request with the shared WSUtils headers.
 * Success opens a dialog that pops the back stack; every other outcome ends in a snackbar, a
 * logout or handleErrorBody.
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
import com.pritator.model.change_password.ChangePasswordRequestModel
import com.pritator.model.change_password.ChangePasswordResponse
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

/**
 * It is change password fragment where user can update his password.
 */
class ChangePasswordFragment : BaseFragment() {
    /**
     * Written only by isValidData on its success path and read in onClick right after, so the
     * non-null assertion there holds.
     */
    private var changePasswordModel: ChangePasswordRequestModel? = null
    /**
     * Elapsed-realtime milliseconds of the last accepted click; starting at 0 lets the first click
     * through.
     */
    private var lastClickedTime: Long = 0


    override fun initializeComponent(view: View?) {
        setTitle(getString(R.string.change_password))
        this.view!!.findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(resources.getColor(R.color.colorFontDark))
        // The fragment itself is the listener, so taps reach onClick, which picks the action by
        // view id.
        this.view!!.findViewById<Button>(R.id.btnChangePassword).setOnClickListener(this@ChangePasswordFragment)
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_change_password
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        // Stamped before the network and validation checks, so a tap rejected for being offline or
        // for bad input still starts the wait; e.g. with a 1000 ms interval and a stamp at 5000, a
        // tap at 5600 is dropped and one at 6200 is handled.
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view!!.id) {
            R.id.btnChangePassword -> {
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    if (isValidData()) {
                        callChangePassword(changePasswordModel!!)
                    }
                }
            }
        }
    }

    override fun reloadData() {

    }

    /**
     * Check validations for change password.
     */
    private fun isValidData(): Boolean {
        // Each value is trimmed, so a field holding only spaces counts as empty and surrounding
        // spaces are neither compared nor sent; " abc " and "abc" match as new and confirm
        // password.
        val currentPassword = view!!.findViewById<EditText>(R.id.etCurrentPassword).text.toString().trim()
        val newPassword = view!!.findViewById<EditText>(R.id.etNewPassword).text.toString().trim()
        val confirmPassword = view!!.findViewById<EditText>(R.id.etConfirmPassword).text.toString().trim()
        // Checks run in order and stop at the first failure, which shows its message and moves
        // focus to the field at fault; the confirm match is checked only after the new password
        // passes Util.isValidPassword.
        if (TextUtils.isEmpty(currentPassword)) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_enter_current_password))
            view!!.findViewById<EditText>(R.id.etCurrentPassword).requestFocus()
            return false
        } else if (TextUtils.isEmpty(newPassword)) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_enter_new_password))
            view!!.findViewById<EditText>(R.id.etNewPassword).requestFocus()
            return false
        } else if (!Util.isValidPassword(newPassword)) {
            AlertManager.showSnackBar(activity, true, getString(R.string.password_validation_message))
            view!!.findViewById<EditText>(R.id.etNewPassword).requestFocus()
            return false
        } else if (TextUtils.isEmpty(confirmPassword)) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_enter_confirm_passwrod))
            view!!.findViewById<EditText>(R.id.etConfirmPassword).requestFocus()
            return false
        } else if (newPassword != confirmPassword) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_password_and_confirm_password_must_be_same))
            view!!.findViewById<EditText>(R.id.etConfirmPassword).requestFocus()
            return false
        } else {
            // A fresh model is built on every successful check, replacing any earlier one.
            changePasswordModel = ChangePasswordRequestModel()
            changePasswordModel!!.current_password = currentPassword
            changePasswordModel!!.new_password = newPassword
            changePasswordModel!!.confirm_password = confirmPassword
            return true
        }
    }

    /**
     * Call api for changing password of user.
     */
    private fun callChangePassword(changePasswordModel: ChangePasswordRequestModel) {
        // The dialog opened here is closed at the start of both callbacks, before the view check,
        // so it is not left open when the screen is gone.
        displayProgressDialog()
        WSUtils.client!!.changepassword(WSUtils.headers, changePasswordModel)
            .enqueue(object : Callback<ChangePasswordResponse> {
                override fun onResponse(call: Call<ChangePasswordResponse>, response: Response<ChangePasswordResponse>) {
                    dismissProgressDialog()
                    // An answer that arrives after the screen closed is dropped.
                    if (view == null) return
                    if (response.isSuccessful) {
                        // A 2xx body still carries its own status; anything other than the success
                        // value shows the server's message and keeps the user on the form.
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {

                            // Confirming the dialog pops the back stack to leave this screen; the
                            // activity check skips that when the fragment is no longer attached.
                            AlertManager.displayDialog(activity, getString(R.string.app_name), message,
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    if (activity != null) {
                                        fragmentManager!!.popBackStack()
                                    }
                                })
                        } else {
                            AlertManager.showSnackBar(activity, view, true, message)
                        }
                    } else {
                        // The logout code shows the HTTP reason phrase before logging out; every
                        // other error code goes to handleErrorBody.
                        if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        } else {
                            handleErrorBody(response, activity!!, view!!)
                        }
                    }
                }

                override fun onFailure(call: Call<ChangePasswordResponse>, t: Throwable) {
                    dismissProgressDialog()
                    if (view == null) return
                    AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
                }
            })
    }

    /**
     * Handle error of change password.
     */
    fun handleErrorBody(response: Response<ChangePasswordResponse>, activity: Activity, view: View) {
        // Reads the error body as text and expects JSON whose settings object holds the message;
        // an absent body, invalid JSON or a missing settings object throws and lands in the catch,
        // which shows the exception's own message instead.
        try {
            val error = response.errorBody()!!.string()
            val settingObject = JSONObject(error).optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            AlertManager.showSnackBar(activity, view, true, settingObject.optString(WSConstants.WS_STATUS_MESSAGE))

        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }
}
