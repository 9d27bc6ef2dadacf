/*
 * Shows either the terms of use or the privacy policy, chosen by a bundle argument.
 * initializeComponent maps that argument to a title and to the request value kept in loadURL.
 * loadData then checks the network and either starts callCmsData or shows the empty view;
 * reloadData repeats that step. callCmsData fetches the page through the CMS client, wraps its
 * HTML content in a page with white body text and gives it to the transparent WebView. Each
 * outcome hides the progress bar and can fall back to a snackbar, the empty view, a logout or
 * handleErrorBody.
 */
package com.pritator.fragment

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.pritator.R
import com.pritator.model.cms_pages.CmsPagesData
import com.pritator.model.cms_pages.Data
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * It is CMS fragment where user can see the details about cms pages.
 */

class CmsFragment : BaseFragment() {


    /**
     * Screen key read from the arguments; stays null when the fragment has no arguments.
     */
    private var contentType: String? = null
    private var cmsTitle: String? = null
    /**
     * Holds one of the two companion values and is passed as is to getCmsData.
     */
    private var loadURL: String? = null

    companion object {
        /**
         * These values serve both as the bundle value that picks the screen and as the request
         * argument.
         */
        val TERMS_OF_USE = WSConstants.WS_PARAM_TERMS_OF_USE

        val PRIVACY_POLICY = WSConstants.WS_PARAM_PRIVACY_POLICY
    }

    override fun initializeComponent(view: View?) {
        // Transparent so the layout behind shows through; callCmsData sets the page text to white
        // to match.
        this.view!!.findViewById<WebView>(R.id.wvContent).setBackgroundColor(Color.TRANSPARENT)

        val bundle = this.arguments
        // Without arguments nothing is set up and no request is made.
        if (bundle != null) {
            // A missing key falls back to terms of use.
            contentType = bundle.getString(Constants.BUNDLE_KEY_CMS_SCREEN, TERMS_OF_USE)
            if (contentType == TERMS_OF_USE) {
                cmsTitle = getString(R.string.lbl_terms_of_use)
                loadURL = TERMS_OF_USE
            } else if (contentType == PRIVACY_POLICY) {
                cmsTitle = getString(R.string.lbl_privacy_policy)
                loadURL = PRIVACY_POLICY
            }
            this.view!!.findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(activity!!, R.color.colorFontDark))
            setTitle(cmsTitle)
            loadData()
            // loadData only enqueues the request, so JavaScript is on before any content reaches
            // the WebView, even though this line comes after it.
            this.view!!.findViewById<WebView>(R.id.wvContent).settings.javaScriptEnabled = true
        }
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_cms
    }

    override fun reloadData() {
        loadData()
    }

    /**
     * Load terms and condition or privacy policies data.
     */
    private fun loadData() {
        // Offline, no request is sent and the empty view stands in for the page.
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            setProgressBarVisible(true)
            callCmsData()
        } else {
            setProgressBarVisible(false)
            setEmptyView(true)
        }
    }


    private fun callCmsData() {
        WSUtils.getCmsClient()!!.getCmsData(loadURL!!).enqueue(object : Callback<CmsPagesData> {
            override fun onResponse(call: Call<CmsPagesData>, response: Response<CmsPagesData>) {
                // An answer that arrives after the screen closed is dropped.
                if (view == null) return

                // Three outcomes: a 2xx body with success status, a 2xx body with another status,
                // and a non-2xx response.
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        // A missing data object gives null content, which TextUtils.isEmpty treats
                        // as empty, so it takes the empty-view branch with the server message.
                        val cmsData : Data? = response.body()?.data
                        val content = cmsData?.content

                        // Hidden here already and again in onPageFinished, so the bar is off
                        // whether or not the page finishes.
                        setProgressBarVisible(false)
                        if (!TextUtils.isEmpty(content)) {
                            val myHtmlString = ("<html>"
                                    +"<head>"
                                    +"<style type=\"text/css\">body{color: #fff;}"
                                    +"</style>"
                                    +"</head>"
                                    + "<body>"
                                    + content
                                    + "</body>"
                                    + "</html>")
                            // Given as a page, not a data URL, so the style's "#" does not end it.
                            view!!.findViewById<WebView>(R.id.wvContent)?.loadDataWithBaseURL(null, myHtmlString, WSConstants.MIME_TYPE_HTML, "utf-8", null)
                            // The client is set after the page is given, and only for pages that
                            // have content.
                            view!!.findViewById<WebView>(R.id.wvContent)?.webViewClient = object : WebViewClient(){
                                override fun onPageFinished(view: WebView, url: String) {
                                    setProgressBarVisible(false)
                                }
                            }
                        } else {
                            setProgressBarVisible(false)
                            setEmptyView(true)
                            AlertManager.showSnackBar(activity, view, true, message)
                        }
                    } else {
                        setProgressBarVisible(false)
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else {
                    // Hidden before branching so both the logout path and the error-body path
                    // leave no spinner.
                    setProgressBarVisible(false)
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        handleErrorBody(response, activity!!, view!!)
                    }
                }

            }

            // Network or parsing failure; the bar is cleared only while the view still exists.
            override fun onFailure(call: Call<CmsPagesData>, t: Throwable) {
                dismissProgressDialog()
                if (view == null) return
                setProgressBarVisible(false)
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Handle error of cms page while calling api.
     */
    fun handleErrorBody(response: Response<CmsPagesData>, activity: Activity, view: View) {
        // Same parsing as the change password screen: expects JSON with a settings object carrying
        // the message; any throw, such as from a missing body or settings object, shows the
        // exception's message instead.
        try {
            val error = response.errorBody()!!.string()
            val settingObject = JSONObject(error).optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            AlertManager.showSnackBar(activity, view, true, settingObject.optString(WSConstants.WS_STATUS_MESSAGE))

        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }
}
