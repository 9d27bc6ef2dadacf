/*
 * Main screen activity that hosts HomeFragment in containerHome and turns incoming intents into
 * navigation on top of it. On creation it shows HomeFragment, starts the FCM token registration
 * service, then checks the launch intent for a push-notification payload, a download-notification
 * flag or a Branch deep link. onNewIntent repeats this routing for intents delivered while the
 * activity already exists. Each route finds HomeFragment by its simple class name and does nothing
 * if it is absent. UCrop results and the read-notification call feed back into HomeFragment and
 * the unread-count broadcast.
 */
package com.pritator.activity

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.pritator.R
import com.pritator.bubblepicker.keepScreenOn
import com.pritator.fcm.RegisterFcmTokenService
import com.pritator.fragment.HomeFragment
import com.pritator.fragment.MyDownloadFragment
import com.pritator.model.notifications.NotificationReadData
import com.pritator.model.notifications.NotificationReadResponse
import com.pritator.model.notifications.PushNotificationModel
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.webservice.WSCallback
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.yalantis.ucrop.UCrop
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : BaseActivity() {


    /**
     * Order matters: HomeFragment is placed first so the intent checks below can find it by tag.
     */
    override fun initializeComponents() {
        keepScreenOn(this)
        replaceFragment(
            R.id.containerHome,supportFragmentManager,HomeFragment(),
            true, false)

        val registerFcmTokenIntent = Intent(this, RegisterFcmTokenService::class.java)
        // Skipped when the activity is already finishing, so no registration starts for a screen
        // being torn down.
        if (!isFinishing)
            startService(registerFcmTokenIntent)

        checkPushNotificationClick()
        checkDeeplinkClick()
    }

    /**
     * Checks run in priority order and only the first match acts: push payload,
     * LAUNCH_HOME_SCREEN, download flag, then an https or akaapp link.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.e(TAG, "onNewIntent called")
        // Replacing the stored intent lets handleDifferedDeepLinking read the new link through
        // intent.data.
        setIntent(intent)
        if (intent != null && intent.hasExtra(Constants.BUNDLE_PUSH_MODEL)) {
            performNotificationClickAction(
                intent.getParcelableExtra<Parcelable>(Constants.BUNDLE_PUSH_MODEL) as PushNotificationModel?
            )
        } else if (intent != null && intent.hasExtra(Constants.LAUNCH_HOME_SCREEN)){
            // Starts a fresh HomeActivity with no extras rather than reusing the incoming intent.
            val intent = Intent(this,HomeActivity::class.java)
            startActivity(intent)
        } else if (intent !=null && intent.hasExtra(Constants.NOTIFICATION_DOWNLOAD) ){
            // The extra must be true to navigate. A false value still matches this branch, so the
            // deep-link check is skipped.
            val flag = intent.getBooleanExtra(Constants.NOTIFICATION_DOWNLOAD,false)
            if (flag)
                navigateToDownloadScreen()
        } else if (intent !=null ) {

            val scheme = intent.data?.scheme
            if (scheme == "https" || scheme == "akaapp") {
                handleDifferedDeepLinking()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart called")
    }

    private fun checkDeeplinkClick() {
        val intent = getIntent()
        // Flushes pending fragment commits so HomeFragment is visible to findFragmentByTag before
        // a link is processed.
        supportFragmentManager.executePendingTransactions()
        val scheme = intent?.data?.scheme
        // Both schemes lead to the same handler. A missing intent, missing data or any other
        // scheme does nothing.
        if (scheme == "https") {
            handleDifferedDeepLinking()
            return
        }
        if (scheme == "akaapp") {
            handleDifferedDeepLinking()
        }
    }

    private fun checkPushNotificationClick() {
        val intent = getIntent()
        supportFragmentManager.executePendingTransactions()
        // A push payload takes precedence; the download flag is consulted only when no payload is
        // present.
        if (intent != null && intent.hasExtra(Constants.BUNDLE_PUSH_MODEL)) {
            performNotificationClickAction(
                intent.getParcelableExtra<Parcelable>(Constants.BUNDLE_PUSH_MODEL) as PushNotificationModel?)
        } else if (intent !=null && intent.hasExtra(Constants.NOTIFICATION_DOWNLOAD) ){
            val flag = intent.getBooleanExtra(Constants.NOTIFICATION_DOWNLOAD,false)
            if (flag)
            navigateToDownloadScreen()
        }
    }

    /**
     * Stacks MyDownloadFragment above HomeFragment; if HomeFragment isn't in the manager, nothing
     * happens.
     */
    private fun navigateToDownloadScreen() {
        val tag = HomeFragment::class.java.simpleName
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            addFragment(R.id.containerHome, fragment,MyDownloadFragment(),true,false)
        }
    }

    /**
     * With a payload and HomeFragment present, the notification is marked read when online,
     * whatever the navigation. Started-following notifications navigate only for member user
     * types, follower types just log, and any other user type is ignored.
     */
    private fun performNotificationClickAction(pushModel: PushNotificationModel?) {
        if (pushModel != null) {
            val tag = HomeFragment::class.java.simpleName
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null) {
                if (NetworkUtils.isOnline(
                        this,
                        true,
                        true,
                        true
                    )
                ) {
                    callReadNotification(pushModel.id)
                }
                if (pushModel.type != WSConstants.WS_PARAM_PUSH_TYPE_STARTED_FOLLOWING) {
                    navigateToNotificationDetailsPage(
                        pushModel.type,
                        pushModel.entity_id,
                        fragment
                    )
                } else {
                    val userType:String = pushModel.user_type
                    when (userType) {
                        WSConstants.WS_PARAM_MEMBER -> navigateToNotificationDetailsPage(
                            pushModel.type,
                            pushModel.entity_id,
                            fragment
                        )
                        WSConstants.WS_PARAM_FOLLWER -> Log.e(TAG, "Do nothing for now..")

                    }
                }
            }
        }
    }

    override fun defineLayoutResource(): Int {
        return R.layout.activity_home
    }

    /**
     * Only a successful UCrop result is handled: the cropped image's URI is passed as a string to
     * HomeFragment to open the editor, and data is asserted non-null for that case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri = UCrop.getOutput(data!!)
            val tag = HomeFragment::class.java.simpleName
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            
            if (fragment != null) {
                if (fragment is HomeFragment) {
                    fragment.launchEditImageFragment(resultUri.toString())
                }

            }

        }
    }


    /**
     * Asynchronous call. On HTTP success with a success status, the returned unread count is
     * broadcast; on LOGOUT_RESPONSE_CODE, the server message is shown and the user is logged out;
     * network failures are ignored.
     */
    private fun callReadNotification(notificationId: String) {
        WSUtils.getNotificationClient()!!.readNotification(WSUtils.headers, notificationId)
            .enqueue(object : Callback<NotificationReadResponse> {
                override fun onResponse(call: Call<NotificationReadResponse>, response: Response<NotificationReadResponse>) {
                    if (response.isSuccessful) {
                        // Assumes a successful response always has a body carrying settings and
                        // data.
                        val status = response.body()!!.settings.status
                        val data: NotificationReadData = response.body()!!.data
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            val unreadCount: Int = data.unread_count
                            Util.broadcastNotificationUpdate(this@HomeActivity, unreadCount)
                            Log.e(TAG, unreadCount.toString())
                        }
                    } else {
                        if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                            AlertManager.showSnackBar(
                                this@HomeActivity, findViewById<RelativeLayout>(
                                    R.id.rlMain
                                ), true, response.message()
                            )
                            logout()
                        }
                    }
                }

                override fun onFailure(call: Call<NotificationReadResponse>, t: Throwable) {}
            })
    }

    /**
     * Runs only for logged-in users. Branch resolves the link in intent.data, and the listener
     * navigates when the link carries the expected keys.
     */
    fun handleDifferedDeepLinking() {
        Log.e(TAG,"handleDifferedDeepLinking")
        if (Preference.getInstance().isUserLogdIn()){
            Branch.getInstance().initSession(object : Branch.BranchReferralInitListener {
                override fun onInitFinished(referringParams: JSONObject, error: BranchError?) {
                    if (error == null) {
                        // params are the deep linked params associated with the link that the user clicked before showing up
                        Log.e("BRANCH SDK", referringParams.toString())

                        val json = referringParams.toString()
                        Log.e("Refering Params (2) ", referringParams.toString(2))
                        try {
                            val branchJSON = JSONObject(json)

                            // Once DEEP_LINK_NAV_TO exists, the type and post id keys must too.
                            // getString throws JSONException for a missing key, which is caught
                            // below and skips navigation.
                            if (branchJSON.has(Constants.DEEP_LINK_NAV_TO)) {
                                val nav_to = branchJSON.getString(Constants.DEEP_LINK_NAV_TO)
                                val type = branchJSON.getString("HOME_POST_OR_ADVERTISEMENT")
                                val id = branchJSON.getString(Constants.DEEP_LINK_POST_ID)
                                // Only links whose nav_to equals DEEP_LINK_NAVIGATE_SCREEN_TYPE
                                // navigate. The post id text, e.g. "42", is parsed to 42 and
                                // passed to launchComments over HomeFragment.
                                if (nav_to == Constants.DEEP_LINK_NAVIGATE_SCREEN_TYPE) {
                                    val tag = HomeFragment::class.java.simpleName
                                    val fragment = supportFragmentManager.findFragmentByTag(tag)
                                    if (fragment != null) {
                                        launchComments(type, Integer.parseInt(id), fragment, 0, null)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    else
                        Log.e("BRANCH SDK", error.message )
                }
            }, intent.data, this)

            // Logged right after initSession is requested, without waiting for onInitFinished.
            Log.e("sessionParams", Branch.getInstance().latestReferringParams.toString() )
            Log.e("installParams", Branch.getInstance().firstReferringParams.toString() )
        } else {
            Log.e("USER NOT LOGGED IN", "USER NOT LOGGED IN" )
        }
    }
}
