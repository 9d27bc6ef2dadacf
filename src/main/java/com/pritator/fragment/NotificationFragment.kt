/*
 * Shows a screen of push-notification switches, loads their current values from the server and
 * sends the full settings back on every toggle. On start the fragment hides rows based on the
 * stored user type, then fetches the settings while the scroll view is hidden. A successful reply
 * sets the switches, builds the shared request model and only then attaches the checked-change
 * listener. Each toggle writes "0" or "1" into that model and posts the whole model, so the model
 * has to exist before any listener can fire. The master push switch also decides whether the five
 * dependent switches can be clicked.
 */
package com.pritator.fragment

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.pritator.R
import com.pritator.model.notification_data.NotificationData
import com.pritator.model.notification_update.NotificationRequestModel
import com.pritator.model.notification_update.UpdatedNotification
import com.pritator.util.AlertManager
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the checked-change listener for all six switches, routing each one by its view id in
 * onCheckedChanged.
 */
class NotificationFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the settings last loaded or edited, with each flag stored as the string "0" or "1". It
     * stays null until the first successful load, and every update request sends this same object.
     */
    private var updateNotificationModel: NotificationRequestModel? = null

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_notification
    }

    override fun initializeComponent(view: View?) {
        // activity!! throws if the fragment is detached, so this runs only while it is attached.
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))
        setTitle(getString(R.string.lbl_notification))
        // If no user type is stored, the value defaults to WS_PARAM_FOLLWER. A value matching
        // neither branch leaves the rows as the layout declares them.
        when (Preference.getInstance().get(Preference.PREFERENCE_USER_TYPE, WSConstants.WS_PARAM_FOLLWER)) {
            WSConstants.WS_PARAM_MEMBER -> {
                // Members get the comment rows but never the like-on-post row, which is hidden for
                // both user types.
                requireView().findViewById<RelativeLayout>(R.id.rlTurnOffComment).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlNewLikeOnPost).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlNewLikeOnComment).visibility = View.VISIBLE
            }
            WSConstants.WS_PARAM_FOLLWER -> {
                requireView().findViewById<RelativeLayout>(R.id.rlTurnOffComment).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlNewLikeOnPost).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlNewLikeOnComment).visibility = View.GONE
            }
        }

        // When offline, the scroll view stays visible with the layout's default switch states and
        // no listeners attached, so toggles do nothing.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            setProgressBarVisible(true)
            // The switches stay hidden until the load succeeds, so the user cannot act on stale
            // defaults.
            requireView().findViewById<ScrollView>(R.id.svMain).visibility = View.GONE
            getNotificationSettings()
        } else
            setProgressBarVisible(false)
    }


    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Relies on updateNotificationModel being non-null, which holds because listeners are
        // attached only after the model is built.
        when (buttonView!!.id) {
            R.id.scPushNotification -> {
                if (!isChecked) {
                    // Turning push off also unchecks every dependent switch
                    updateNotificationModel!!.push_enable = 0.toString()
                    requireView().findViewById<SwitchCompat>(R.id.scNewPostFollowCeleb).isChecked = false
                    requireView().findViewById<SwitchCompat>(R.id.scReplyOnComment).isChecked = false
                    requireView().findViewById<SwitchCompat>(R.id.scNewLikeOnComment).isChecked = false
                    requireView().findViewById<SwitchCompat>(R.id.scTurnOffComment).isChecked = false
                    requireView().findViewById<SwitchCompat>(R.id.scNewLikeOnPost).isChecked = false
                } else {
                    // Turning push on sends every dependent flag as "0" together with push "1",
                    // without changing the dependent switches.
                    updateNotificationModel!!.push_enable = 1.toString()
                    updateNotificationModel!!.new_post_following_celebrity_push_enable = 0.toString()
                    updateNotificationModel!!.reply_comment_push_enable = 0.toString()
                    updateNotificationModel!!.all_post_comment_push_enable = 0.toString()
                    updateNotificationModel!!.comment_push_enable = 0.toString()
                    updateNotificationModel!!.like_push_enable = 0.toString()
                }
                // Runs for both on and off, so the dependent switches become clickable only while
                // push is on.
                setDependentSwitchesClickable(isChecked)
                callUpdateNotificationSettings()
            }
            R.id.scNewPostFollowCeleb -> {
                if (!isChecked) {
                    // Each dependent switch maps to exactly one model field and sends the full
                    // model, not just the changed flag. For example, checking scReplyOnComment
                    // sets reply_comment_push_enable to "1" and posts all six flags.
                    updateNotificationModel!!.new_post_following_celebrity_push_enable = 0.toString()
                } else {
                    updateNotificationModel!!.new_post_following_celebrity_push_enable = 1.toString()
                }
                callUpdateNotificationSettings()
            }
            R.id.scReplyOnComment -> {
                if (!isChecked) {
                    updateNotificationModel!!.reply_comment_push_enable = 0.toString()
                } else {
                    updateNotificationModel!!.reply_comment_push_enable = 1.toString()
                }
                callUpdateNotificationSettings()
            }
            // scTurnOffComment drives all_post_comment_push_enable, and scNewLikeOnComment drives
            // comment_push_enable.
            R.id.scTurnOffComment -> {
                if (!isChecked) {
                    updateNotificationModel!!.all_post_comment_push_enable = 0.toString()
                } else {
                    updateNotificationModel!!.all_post_comment_push_enable = 1.toString()
                }
                callUpdateNotificationSettings()
            }
            R.id.scNewLikeOnComment -> {
                if (!isChecked) {
                    updateNotificationModel!!.comment_push_enable = 0.toString()
                } else {
                    updateNotificationModel!!.comment_push_enable = 1.toString()
                }
                callUpdateNotificationSettings()
            }
            R.id.scNewLikeOnPost -> {
                if (!isChecked) {
                    updateNotificationModel!!.like_push_enable = 0.toString()
                } else {
                    updateNotificationModel!!.like_push_enable = 1.toString()
                }
                callUpdateNotificationSettings()
            }
        }
    }

    /**
     * The switches that depend on push are clickable only while push is on: set when the settings
     * load and again whenever push is flipped.
     */
    private fun setDependentSwitchesClickable(clickable: Boolean) {
        for (id in listOf(R.id.scNewPostFollowCeleb, R.id.scReplyOnComment, R.id.scNewLikeOnComment, R.id.scTurnOffComment, R.id.scNewLikeOnPost))
            requireView().findViewById<SwitchCompat>(id).isClickable = clickable
    }

    /**
     * With no network nothing is sent, but the switch keeps its new position and the model keeps
     * the new value. The next successful update then carries it along.
     */
    private fun callUpdateNotificationSettings() {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            setProgressBarVisible(true)
            updateNotification(updateNotificationModel!!)
        } else
            setProgressBarVisible(false)
    }

    private fun getNotificationSettings() {
        // The reply arrives asynchronously, so the isAdded check below stops view access after the
        // fragment is gone.
        WSUtils.client!!.getNotificationSettings(WSUtils.headers).enqueue(object : Callback<NotificationData> {
            override fun onResponse(call: Call<NotificationData>, response: Response<NotificationData>) {
                if (!isAdded)
                    return
                setProgressBarVisible(false)

                if (response.isSuccessful) {
                    // A successful HTTP code is read as having a body with settings.status.
                    // Whether the operation actually worked is decided by that status, not by the
                    // HTTP code.
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // A switch is checked only when its flag equals 1; any other number leaves
                        // it unchecked.
                        requireView().findViewById<SwitchCompat>(R.id.scPushNotification).isChecked = response.body()?.data?.push_enable == 1
                        setDependentSwitchesClickable(response.body()!!.data.push_enable == 1)
                        requireView().findViewById<SwitchCompat>(R.id.scNewPostFollowCeleb).isChecked = response.body()!!.data.new_post_following_celebrity_push_enable == 1
                        requireView().findViewById<SwitchCompat>(R.id.scReplyOnComment).isChecked = response.body()!!.data.reply_comment_push_enable == 1
                        requireView().findViewById<SwitchCompat>(R.id.scNewLikeOnComment).isChecked = response.body()!!.data.comment_push_enable == 1
                        requireView().findViewById<SwitchCompat>(R.id.scTurnOffComment).isChecked = response.body()!!.data.all_post_comment_push_enable == 1
                        requireView().findViewById<SwitchCompat>(R.id.scNewLikeOnPost).isChecked = response.body()!!.data.like_push_enable == 1
                        // The model is rebuilt from the same response, so it matches the switches
                        // when listeners go on. Setting isChecked after the listeners were
                        // attached would fire onCheckedChanged and post updates during loading.
                        updateNotificationModel = NotificationRequestModel()
                        updateNotificationModel!!.push_enable = response.body()!!.data.push_enable.toString()
                        updateNotificationModel!!.new_post_following_celebrity_push_enable = response.body()!!.data.new_post_following_celebrity_push_enable.toString()
                        updateNotificationModel!!.reply_comment_push_enable = response.body()!!.data.reply_comment_push_enable.toString()
                        updateNotificationModel!!.all_post_comment_push_enable = response.body()!!.data.all_post_comment_push_enable.toString()
                        updateNotificationModel!!.comment_push_enable = response.body()!!.data.comment_push_enable.toString()
                        updateNotificationModel!!.like_push_enable = response.body()!!.data.like_push_enable.toString()

                        // Listeners are attached only after the initial state is applied
                        requireView().findViewById<SwitchCompat>(R.id.scPushNotification).setOnCheckedChangeListener(this@NotificationFragment)
                        requireView().findViewById<SwitchCompat>(R.id.scNewPostFollowCeleb).setOnCheckedChangeListener(this@NotificationFragment)
                        requireView().findViewById<SwitchCompat>(R.id.scReplyOnComment).setOnCheckedChangeListener(this@NotificationFragment)
                        requireView().findViewById<SwitchCompat>(R.id.scNewLikeOnComment).setOnCheckedChangeListener(this@NotificationFragment)
                        requireView().findViewById<SwitchCompat>(R.id.scNewLikeOnPost).setOnCheckedChangeListener(this@NotificationFragment)
                        requireView().findViewById<SwitchCompat>(R.id.scTurnOffComment).setOnCheckedChangeListener(this@NotificationFragment)
                        // Shown only on this path. A failed status, logout or error leaves the
                        // settings hidden.
                        requireView().findViewById<ScrollView>(R.id.svMain).visibility = View.VISIBLE
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    // Other HTTP errors go to the error-body parser, which reads the server
                    // message from JSON.
                    handleErrorBody(response, activity!!, view!!)
                }
            }

            override fun onFailure(call: Call<NotificationData>, t: Throwable) {
                if (!isAdded)
                    return
                setProgressBarVisible(false)
                // Transport failures such as no connection or a timeout show a generic error
                // string.
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Expects an error body like {"settings":{"message":...}}. A missing body, invalid JSON or an
     * absent settings object throws, and the exception's message is shown instead.
     */
    fun handleErrorBody(response: Response<NotificationData>, activity: Activity, view: View) {
        try {
            // errorBody().string() consumes the response stream, so it can be read only once.
            val jsonObject = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(activity, view, true, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * The parameter shadows the field, but both point to the same model object at the call site.
     */
    private fun updateNotification(updateNotificationModel: NotificationRequestModel) {
        WSUtils.client!!.updateNotification(WSUtils.headers, updateNotificationModel).enqueue(object : Callback<UpdatedNotification> {
            override fun onResponse(call: Call<UpdatedNotification>, response: Response<UpdatedNotification>) {
                if (!isAdded)
                    return
                setProgressBarVisible(false)

                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    // A success status stays silent; only a failure status shows the server
                    // message. The switches are left where the user set them in either case.
                    if (status != WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                }  else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    handleErrorBodyUpdatedNotification(response, activity!!, view!!)
                }
            }

            override fun onFailure(call: Call<UpdatedNotification>, t: Throwable) {
                if (!isAdded)
                    return
                setProgressBarVisible(false)
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Does the same parsing as handleErrorBody for the update response type, with the same
     * fallback to the exception message.
     */
    fun handleErrorBodyUpdatedNotification(response: Response<UpdatedNotification>, activity: Activity, view: View) {
        try {
            val jsonObject = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(activity, view, true, jsonObject.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }


    /**
     * Nothing is refetched here; settings load only from initializeComponent.
     */
    override fun reloadData() {}
}
