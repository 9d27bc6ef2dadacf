/*
 * Collects the user's full name during sign-up. When FROM marks the social-login screen, the field
 * is prefilled with the name passed in arguments. On Next, a name that is not blank opens
 * InterestFragment in containerLogin with the name and FROM_WHATS_YOURNAME.
 */
package com.pritator.fragment

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.pritator.R
import com.pritator.util.AlertManager
import com.pritator.util.Constants

@Suppress("DEPRECATION")
class WhatYourNameFragment : BaseFragment() {


    private var lastClickedTime: Long = 0

    /**
     * Holds the full name received from the social-login screen; it is used only to prefill the
     * field.
     */
    private var fbfullName: String? = ""

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_your_name
    }

    override fun reloadData() {
    }

    override fun initializeComponent(view: View) {

        // Both the back button and the skip link are hidden, so Next is the only way forward.
        requireView().findViewById<ImageButton>(R.id.header_ibBack).visibility = View.GONE

        requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.GONE


        requireView().findViewById<ImageButton>(R.id.ibNext).setOnClickListener(this)

        arguments?.let {
            // The default passed to getByte is only read when the key exists, so the field is
            // prefilled only when FROM is present and equals FROM_BASESOCIALLOGIN_FRAGMENT.
            if (it.containsKey(Constants.FROM)) {
                if (requireArguments().getByte(Constants.FROM, Constants.FROM_BASESOCIALLOGIN_FRAGMENT) != null
                    && requireArguments().getByte(Constants.FROM, Constants.FROM_BASESOCIALLOGIN_FRAGMENT) == Constants.FROM_BASESOCIALLOGIN_FRAGMENT
                ) {
                    fbfullName = requireArguments().getString(Constants.BUNDLE_FACEBOOK_FULLNAME)
                    if (!fbfullName.isNullOrEmpty()) {
                        requireView().findViewById<EditText>(R.id.etFullName).setText(fbfullName)
                    }
                }
            }
        }

    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // A tap within MAX_CLICK_INTERVAL of the last accepted tap is ignored.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view!!.id) {
            R.id.ibNext -> {
                if (isValidData()) {
                    // The name is sent untrimmed. For example, "  Ann " passes validation and is
                    // passed on with its spaces.
                    val fullName = requireView()
                        .findViewById<EditText>(R.id.etFullName).text
                    val interestFragment = InterestFragment()
                    var bundle = Bundle()
                    bundle.putByte(Constants.FROM, Constants.FROM_WHATS_YOURNAME)
                    bundle.putString(Constants.USER_NAME, fullName.toString())
                    interestFragment.arguments = bundle
                    addFragment(R.id.containerLogin, this, interestFragment, true, false)

                }
            }

            R.id.header_ibBack -> {
                requireFragmentManager().popBackStack()
            }
        }
    }

    /**
     * Trims only to test emptiness: a whitespace-only name shows a snackbar, focuses the field and
     * returns false.
     */
    private fun isValidData(): Boolean {
        var fullName: String = requireView().findViewById<EditText>(R.id.etFullName).text.toString()
        when {
            TextUtils.isEmpty(fullName.trim()) -> {
                AlertManager.showSnackBar(
                    activity, true, getString(R.string.alert_enter_full_name)
                )
                requireView().findViewById<EditText>(R.id.etFullName).requestFocus()
                return false
            }
        }
        return true
    }

}
