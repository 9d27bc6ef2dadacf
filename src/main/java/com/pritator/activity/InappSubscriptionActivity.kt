/*
 * Entry screen that sends subscribed users straight to HomeActivity and otherwise waits for
 * CheckForSubscriptionUtil to report back through onSubscriptionTaken. The check receives this
 * activity as both context and listener, plus the containerSubscription id. Leaving for
 * HomeActivity always finishes this screen, so it doesn't stay on the back stack.
 */
package com.pritator.activity

import android.content.Intent
import android.util.Log
import android.view.View
import com.pritator.R
import com.pritator.util.AlertManager
import com.pritator.util.CheckForSubscriptionUtil

class InappSubscriptionActivity : BaseActivity(), CheckForSubscriptionUtil.OnSubscriptionTaken {


    override fun initializeComponents() {
        if (CheckForSubscriptionUtil.isSubscribedUser(this, this, 0,0, R.id.containerSubscription))
            launchHomeActivity()
    }

    /**
     * Both arguments null signals failure: an error snackbar is shown and the screen closes. Any
     * non-null value continues to HomeActivity.
     */
    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        Log.v("in app subscription","onsubscription taken")
        if (followinUserId == null && position == null) {
            AlertManager.showSnackBar(this,findViewById<View>(android.R.id.content), true, getString(R.string.alert_common_error))
            finish()
        } else {
            Log.v("in app subscription","onsubscription taken")
            launchHomeActivity()
        }
    }

    private fun launchHomeActivity() {
        val intent = Intent(this,HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun defineLayoutResource(): Int {
        return R.layout.activity_in_app_subscription_dialog
    }

    /**
     * Back closes the screen without opening HomeActivity.
     */
    override fun onBackPressed() {
        finish()
    }


}
