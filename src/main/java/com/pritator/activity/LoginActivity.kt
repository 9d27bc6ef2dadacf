/*
 * Hosts the login flow: setup places a LoginFragment in the login container, and a successful
 * UCrop result is passed on to the MemberIntoductionFragment found by its class-name tag, whose
 * launchEditImageFragment receives the cropped image's URI string.
 */
package com.pritator.activity

import android.app.Activity
import android.content.Intent
import com.pritator.R
import com.pritator.fragment.LoginFragment
import com.pritator.fragment.MemberIntoductionFragment
import com.yalantis.ucrop.UCrop

class LoginActivity : BaseActivity() {

    override fun defineLayoutResource(): Int = R.layout.activity_login

    override fun initializeComponents() {
        replaceFragment(R.id.containerLogin, supportFragmentManager, LoginFragment(), true, false)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // This lookup only succeeds if the fragment was added with its simple class name as
            // the tag; otherwise the crop result is silently dropped.
            val homeRootContainer = supportFragmentManager.findFragmentByTag(MemberIntoductionFragment::class.java.simpleName)
            homeRootContainer?.let { fragment ->
                val resultUri = UCrop.getOutput(data!!)
                if (fragment is MemberIntoductionFragment) {
                    fragment.launchEditImageFragment(resultUri.toString())
                }
            }
        }
    }

}
