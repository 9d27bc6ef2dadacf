/*
 * Builds and caches Retrofit proxies of the WSCallback interface for five base URLs, and offers
 * helpers for auth headers, multipart upload parts, AsyncTask cancelling and showing server error
 * messages. Each client accessor builds an OkHttpClient and a Retrofit instance on first use,
 * stores the proxy in its public field, and returns that same proxy afterwards. `headers` reads
 * the stored access token on every access. handleErrorBody turns a failed Response into a snackbar
 * using the message found in its JSON error body.
 */
package com.pritator.webservice

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import com.pritator.AkaApp
import com.pritator.util.AlertManager
import com.pritator.util.FileUtils
import com.pritator.util.Preference
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object WSUtils {


    var TAG: String? = WSUtils::class.simpleName

    /**
     * Cached proxies, one per base URL, each set by its accessor below after a successful build.
     * Assigning null to one makes the next accessor call build a fresh client.
     */
    var retrofitCallback: WSCallback? = null
    var retrofitPostCallback: WSCallback? = null
    var retrofitCmsCallback: WSCallback? = null
    var retrofitSearchCallback: WSCallback? = null
    var retrofitNotificationCallback: WSCallback? = null

    /** BODY, which shows the Bearer token and every body, only where the app is debuggable. */
    private val logLevel get() = if (AkaApp.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE


    /**
     * Returns the proxy for WSConstants.BASE_URL, building it only while retrofitCallback is null.
     * If building throws, the stack trace is printed and null is returned; the field stays null,
     * so the next access tries again.
     */
    val client: WSCallback? get() {
        try {
            if (retrofitCallback == null) {

                val httpClient = OkHttpClient.Builder()
                httpClient.connectTimeout(WSConstants.WS_CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.readTimeout(WSConstants.WS_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                // Connect and read timeouts come from WSConstants, but the write timeout is a
                // fixed 90 seconds in all five builders.
                httpClient.writeTimeout(90, TimeUnit.SECONDS)
                val logging = HttpLoggingInterceptor()
                // A debuggable build logs the headers and the full request and response bodies of
                // every call made through this client; a release build logs nothing.
                logging.level = logLevel
                httpClient.addInterceptor(logging)

                val builder = Retrofit.Builder()
                    .baseUrl(WSConstants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                // Gson maps JSON bodies to and from the types declared on WSCallback.
                retrofitCallback = builder.build().create(WSCallback::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return retrofitCallback
    }

    /**
     * Same lazy build as `client`, but against BASE_URL_POST and cached in retrofitPostCallback; a
     * failed build returns null and is retried on the next call.
     */
    fun getPostClient(): WSCallback? {

        try {
            if (retrofitPostCallback == null) {

                val httpClient = OkHttpClient.Builder()
                httpClient.connectTimeout(WSConstants.WS_CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.readTimeout(WSConstants.WS_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.writeTimeout(90, TimeUnit.SECONDS)
                val logging = HttpLoggingInterceptor()
                logging.level = logLevel
                httpClient.addInterceptor(logging)

                val builder = Retrofit.Builder()
                    .baseUrl(WSConstants.BASE_URL_POST)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                retrofitPostCallback = builder.build().create(WSCallback::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return retrofitPostCallback
    }

    /**
     * Same steps as `client`, against BASE_SUPPORT_URL and cached in retrofitCmsCallback.
     */
    fun getCmsClient(): WSCallback? {

        try {
            if (retrofitCmsCallback == null) {

                val httpClient = OkHttpClient.Builder()
                httpClient.connectTimeout(WSConstants.WS_CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.readTimeout(WSConstants.WS_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.writeTimeout(90, TimeUnit.SECONDS)
                val logging = HttpLoggingInterceptor()
                logging.level = logLevel
                httpClient.addInterceptor(logging)

                val builder = Retrofit.Builder()
                    .baseUrl(WSConstants.BASE_SUPPORT_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                retrofitCmsCallback = builder.build().create(WSCallback::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return retrofitCmsCallback
    }

    /**
     * Same steps as `client`, against BASE_SEARCH_URL and cached in retrofitSearchCallback.
     */
    fun getSearchClient(): WSCallback? {

        try {
            if (retrofitSearchCallback == null) {

                val httpClient = OkHttpClient.Builder()
                httpClient.connectTimeout(WSConstants.WS_CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.readTimeout(WSConstants.WS_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.writeTimeout(90, TimeUnit.SECONDS)
                val logging = HttpLoggingInterceptor()
                logging.level = logLevel
                httpClient.addInterceptor(logging)

                val builder = Retrofit.Builder()
                    .baseUrl(WSConstants.BASE_SEARCH_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                retrofitSearchCallback = builder.build().create(WSCallback::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return retrofitSearchCallback
    }

    /**
     * Same steps as `client`, against BASE_NOTIFICATION_URL and cached in
     * retrofitNotificationCallback.
     */
    fun getNotificationClient(): WSCallback? {

        try {
            if (retrofitNotificationCallback == null) {

                val httpClient = OkHttpClient.Builder()
                httpClient.connectTimeout(WSConstants.WS_CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.readTimeout(WSConstants.WS_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                httpClient.writeTimeout(90, TimeUnit.SECONDS)
                val logging = HttpLoggingInterceptor()
                logging.level = logLevel
                httpClient.addInterceptor(logging)

                val builder = Retrofit.Builder()
                    .baseUrl(WSConstants.BASE_NOTIFICATION_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                retrofitNotificationCallback = builder.build().create(WSCallback::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return retrofitNotificationCallback
    }


    /**
     * This method provides header values required for all service calls.
     *
     * @return - hash map of header key and value
     */
    val headers: Map<String, String> get() {
        val pref: Preference = Preference.getInstance()
        val map = HashMap<String, String>()
        // The token is read from preferences on each access, with an empty default, so a changed
        // or cleared token takes effect on the next read without rebuilding any client.
        val token: String = pref[Preference.PREFERENCE_ACCESS_TOKEN, ""]
        // With no stored token the map is empty, so no Authorization header is sent at all rather
        // than a blank bearer value.
        if (!TextUtils.isEmpty(token)) {
            // The value is the bearer prefix, one space, then the token: if the prefix is Bearer
            // and the token is abc, the value is "Bearer abc".
            map[WSConstants.WS_HEADER_AUTHORIZATION] = "${WSConstants.WS_HEADER_AUTHORIZATION_BEARER} $token"
        }
        return map
    }

    /**
     * This method creates Multipart object for file
     *
     * @param partName - key
     * @param file - file
     * @return - multipart object
     */
    fun getFileMultiPart(context: Context, partName: String, file: File): MultipartBody.Part? {
        try {
            // A missing file, or any exception while building the part, makes this return null, so
            // callers must handle a null part.
            if (file.exists()) {
                val mimeType: String? = FileUtils.getMimeType(file)
                val requestFile: RequestBody = RequestBody.create(
                    MediaType.parse(if (mimeType != null) mimeType else "image"),
                    file
                )
                return MultipartBody.Part.createFormData(
                    partName,
                    URLEncoder.encode(file.getName(), "utf-8"),
                    requestFile
                )
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * This method creates Multipart object for file
     *
     * @param partName - key
     * @param file - file
     * @return - multipart object
     */
    fun getVideoMultiPart(partName: String, file: File?): MultipartBody.Part? {
        // Unlike getFileMultiPart, this accepts a null file and has no try/catch. It labels the
        // body with MIME_TYPE_VIDEO_MP4 without inspecting the file.
        return if (file != null && file.exists()) {
            val requestFile: RequestBody =
                RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_VIDEO_MP4), file)
            MultipartBody.Part.createFormData(partName, file.getName(), requestFile)
        } else null
    }


    /**
     * Cancel async tasks if it is running
     *
     * @param asyncTask Async task to cancel
     * @return always false
     */
    fun cancelAsyncTask(asyncTask: AsyncTask<*, *, *>?): Boolean {
        // Only a task in RUNNING state is cancelled, with interruption allowed. Null, pending or
        // finished tasks are left alone.
        if (asyncTask != null && asyncTask.getStatus() === AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true)
        }
        return false
    }
    /**
     * Handle error response body
     *
     * @param response api response
     * @param activity relative activity
     * @param view     view to use for snackbar
     */
    fun handleErrorBody(response: Response<Any>, activity: Activity, view: View) {
        try {
            // string() consumes the error body, so it can be read only once. If the body or the
            // settings object is absent, the !! throws and the catch below shows that exception's
            // message instead.
            val errorBody: String = response.errorBody()!!.string()
                var mainObject = JSONObject(errorBody)
                // The expected shape is an object under WS_STATUS_SETTINGS holding a string under
                // WS_STATUS_MESSAGE. optString turns a missing message key into an empty message
                // rather than an exception.
                val settings = mainObject.optJSONObject(WSConstants.WS_STATUS_SETTINGS)

                val message: String = settings!!.optString(WSConstants.WS_STATUS_MESSAGE)

                AlertManager.showSnackBar(
                    activity,
                    view,
                    true,
                    message
                )

        } catch (e: Exception) {
            // Any failure, including an error body that is not JSON, shows the exception's message
            // in place of a server message.
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                e.message
            )
        }
    }

}
