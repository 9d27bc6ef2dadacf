/*
 * Sends the stored FCM token to the backend's register-device endpoint from a background
 * IntentService. The call is made only when the user is logged in, the network is available, the
 * token is non-empty and not yet marked as updated. A success status sets isFcmTokenUpdated, so
 * later runs skip the request. A LOGOUT_RESPONSE_CODE reply instead clears all preferences,
 * cancels notifications and opens LoginActivity. Exceptions on the calling path are caught and
 * printed.
 */
package com.pritator.fcm

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.pritator.activity.LoginActivity
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.registerDevice.RegisterDeviceReqModel
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterFcmTokenService : IntentService {
    private val TAG = RegisterFcmTokenService::class.simpleName

    constructor(name: String) : super(name) {}
    constructor() : super(RegisterFcmTokenService::class.java.simpleName) {}

    override fun onHandleIntent(intent: Intent?) {
        try {
            val registerDeviceReqModel = RegisterDeviceReqModel()
            registerDeviceReqModel.device_platform = WSConstants.WS_PARAM_DEVICE_PLATFORM
            // The !! throws when no token is stored, and the catch below swallows it, so no
            // request is made.
            registerDeviceReqModel.device_token = Preference.getInstance().fcmToken!!

            // enqueue returns at once, and the response is handled later in the callback.
            callUpdateFcmTokenApi(this@RegisterFcmTokenService)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //************************************************************************************************** UpdatePushToken
    fun callUpdateFcmTokenApi(context: Context) {
        try {
            val preference = Preference.getInstance()
            val registerDeviceReqModel = RegisterDeviceReqModel()
            registerDeviceReqModel.device_platform = WSConstants.WS_PARAM_DEVICE_PLATFORM
            // This !! runs before the isEmpty check, so a null token ends in the catch rather than
            // being skipped by the condition.
            registerDeviceReqModel.device_token = Preference.getInstance().fcmToken!!
            // Once isFcmTokenUpdated is true, this condition fails and no request is sent again.
            if (preference.isUserLogdIn() && NetworkUtils.isNetworkAvailable(context) && !preference.isFcmTokenUpdated && !TextUtils.isEmpty(preference.fcmToken)) {
                (WSUtils.client!!.registerDevice(WSUtils.headers, registerDeviceReqModel)
                    .enqueue(object : Callback<SuccessModel> {
                        override fun onResponse(
                            call: Call<SuccessModel>,
                            response: Response<SuccessModel>
                        ) {
                            // Only an HTTP success whose settings status is WS_STATUS_SUCCESS sets
                            // the flag. Any other reply leaves it false, so a later run retries.
                            if (response.isSuccessful) {
                                val successModel = response.body()
                                if (successModel!!.settings.status == WSConstants.WS_STATUS_SUCCESS) {
                                    preference.isFcmTokenUpdated = true
                                }
                            } else {
                                // Other non-success codes are ignored and the flag stays false.
                                if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                                    Log.e("RegisterFcmTokenService", "logout unauthorized")
                                    logout()
                                }
                            }
                        }

                        // Network failures are dropped silently, and the unchanged flag lets the
                        // next run try again.
                        override fun onFailure(call: Call<SuccessModel>, t: Throwable) {}
                    }))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //************************************************************************************************** Method Logout
    fun logout() {
        try {
            try {
                // Stored data is cleared before LoginActivity opens.
                Preference.getInstance().clearAllData()
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
                val intent = Intent(this, LoginActivity::class.java)
                // Starting an activity from a service needs a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The activity is started from the service's own context.
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
        }
    }

}
