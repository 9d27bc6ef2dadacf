/*
 * Shows a support email address and phone number, and a tap on either opens an email chooser or
 * the dialer. Setup sets the title, wires both fields to the throttled onClick, and calls
 * loadData. When online, loadData requests details from the CMS client; otherwise it goes straight
 * to the stored values. A successful response saves the email and phone into Preference. Almost
 * every path then ends in setSupportData, which writes the stored values into the two text views.
 * The exceptions are the logout code and callbacks that return because the fragment is no longer
 * added.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.pritator.R
import com.pritator.model.support.SupportResponse
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SupportFragment : BaseFragment() {
    /**
     * Same throttle as elsewhere: a click within Constants.MAX_CLICK_INTERVAL of the last accepted
     * one is dropped after super.onClick has run.
     */
    private var lastClickedTime: Long = 0
    /**
     * Used only as the title of the email app chooser.
     */
    private val REQ_SEND_EMAIL = "Send email"
    protected override fun defineLayoutResource(): Int {
        return R.layout.fragment_support
    }

    override fun reloadData() {}
    protected override fun initializeComponent(view: View) {
        setTitle(getString(R.string.lbl_support))
        val tvTitle = requireView().findViewById<AppCompatTextView>(R.id.tvTitle)
        // activity!! requires the fragment to be attached when initializeComponent runs.
        tvTitle.setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))
        val tv_email: TextView = requireView().findViewById<TextView>(R.id.tvEmail)
        tv_email.setOnClickListener(this)
        val tv_phone: TextView = requireView().findViewById<TextView>(R.id.tvPhone)
        tv_phone.setOnClickListener(this)
        loadData()
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view!!.id) {
            R.id.tvEmail -> lauchEmailComposer()
            R.id.tvPhone -> launchDialerWithNumber()
        }
    }

    private fun lauchEmailComposer() {
        val intent = Intent(Intent.ACTION_SEND)
        // The recipient is read back from the on-screen text, so it is whatever setSupportData
        // last wrote there. EXTRA_EMAIL takes an array of addresses.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(requireView().findViewById<TextView>(R.id.tvEmail).text.toString()))
        intent.putExtra(Intent.EXTRA_SUBJECT, "aka App")
        intent.putExtra(Intent.EXTRA_TEXT, "Text here")
        intent.putExtra(Intent.EXTRA_CC, "XYZ")
        intent.type = WSConstants.MIME_TYPE_HTML
        startActivity(Intent.createChooser(intent, REQ_SEND_EMAIL))
    }

    private fun launchDialerWithNumber() {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // number is the displayed text appended to Constants.TEL.
        intent.data = Uri.parse(Constants.TEL + requireView().findViewById<TextView>(R.id.tvPhone).text.toString())
        startActivity(intent)
    }

    private fun loadData() {
        // Offline, the stored or fallback values are shown at once and no request is made.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            setProgressBarVisible(true)
            callSupportDetail()
        } else {
            setProgressBarVisible(false)
            setSupportData()
        }
    }

    private fun callSupportDetail() {
        val call = WSUtils.getCmsClient()!!.getSupportDetail()
        call.enqueue(object : Callback<SupportResponse?> {
            override fun onResponse(call: Call<SupportResponse?>, response: Response<SupportResponse?>) {
                // The response can arrive after the fragment is removed; returning here keeps
                // requireView and getString in setSupportData from running without a view.
                if (!isAdded) {
                    return
                }
                setProgressBarVisible(false)
                if (response.isSuccessful) {
                    val supportResponse = response.body()
                    val setting = supportResponse!!.settings
                    val status = setting.status
                    val supportData = supportResponse.data

                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // Both values are saved before display, so later offline visits show them
                        // instead of the string-resource fallbacks.
                        Preference.Companion.getInstance().save(Preference.PREFERENCE_SUPPORT_EMAIL, supportData.email)
                        Preference.Companion.getInstance().save(Preference.PREFERENCE_SUPPORT_PHONE, supportData.phone)
                        setSupportData()
                    } else {
                        setSupportData()
                    }
                } else {
                    // error case
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity,
                            view,
                            true,
                            response.message()
                        )
                        logout()
                    } else {
                        handleSupportErrorBody(response, activity!!, view!!)
                    }
                }
            }

            override fun onFailure(call: Call<SupportResponse?>, t: Throwable) {
                if (!isAdded) {
                    return
                }
                setProgressBarVisible(false)
                setSupportData()
            }
        })
    }

    /**
     * The response body is not read. Any non-logout error just redisplays the stored data, and a
     * snackbar appears only if that display throws.
     */
    fun handleSupportErrorBody(response: Response<SupportResponse?>, activity: Activity, view: View) {
        try {
            setSupportData()
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * The support_email and support_phone_number strings are passed to get alongside each
     * preference key as fallbacks. requireView makes this throw once the view is gone, which is
     * why callers check isAdded first.
     */
    private fun setSupportData() {

        // get support data
        val email: String = Preference.Companion.getInstance().get(Preference.PREFERENCE_SUPPORT_EMAIL, getString(R.string.support_email))
        val phone: String = Preference.Companion.getInstance().get(Preference.PREFERENCE_SUPPORT_PHONE, getString(R.string.support_phone_number))
        val tv_email: TextView = requireView().findViewById<TextView>(R.id.tvEmail)
        tv_email.text = email
        val tv_phone: TextView = requireView().findViewById<TextView>(R.id.tvPhone)
        tv_phone.text = phone
    }
}
