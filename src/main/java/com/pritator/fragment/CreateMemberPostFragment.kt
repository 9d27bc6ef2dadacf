/*
 * Builds the last step of creating an image or video post. It reads the media path, post type and
 * dimensions from the fragment arguments and shows a thumbnail. It then fetches the user's profile
 * to fill a wrapping list of interests. Taps on interests keep selectedInterestList in step with
 * each item's selected flag. The post button checks that at least one interest is chosen, then
 * sends a multipart request with the text, the commenting flag, the joined interest ids, the media
 * file and the width and height that match the post type. Loading runs initializeComponent,
 * loadInterestData, callAsyncGetInterestData, callgetUserProfile, setInterestData, and reloadData
 * restarts it from loadInterestData after the empty view is shown.
 */
package com.pritator.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.activity.HomeActivity
import com.pritator.adapter.MyInterestsAdapter
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.interest_list.InterestData
import com.pritator.model.userProfile.ProfileData
import com.pritator.model.userProfile.ProfileModel
import com.pritator.util.AlertManager
import com.pritator.util.Constants
import com.pritator.util.FileUtils
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateMemberPostFragment : BaseFragment(), MyInterestsAdapter.OnItemClick,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Local path of the picked media. callCreatePost uploads this same file and needs it to be
     * non-null and non-empty.
     */
    private var imageProfileLocalPath: String? = null
    /**
     * Post type sent to the server. It defaults to WS_PARAM_IMAGE when the argument is absent, and
     * it picks both the thumbnail source and which dimension pair is uploaded.
     */
    private var postTypeValue: String? = null
    private var myInterestsAdapter: MyInterestsAdapter? = null
    /**
     * The same list instance is handed to the adapter. setInterestData appends into it, and
     * onItemClick reads items from it by adapter position.
     */
    private var interestModels: ArrayList<InterestData>? = null
    /**
     * Ids of the selected interests, changed only by onItemClick. An id is added only when absent,
     * so it never holds duplicates.
     */
    private var selectedInterestList: ArrayList<Int>? = null
    /**
     * elapsedRealtime of the last accepted tap, used to drop quick repeat taps in onClick.
     */
    private var lastClickedTime: Long = 0
    private var resizedBitmap: Bitmap? = null
    /**
     * Both dimension pairs default to 0 when absent. Only the pair that matches postTypeValue is
     * sent.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Path of a ready-made video thumbnail. The literal string "null" means a frame must be taken
     * from the video instead.
     */
    private var thumbImage: String? = null
    /**
     * Comma-joined interest ids. isValidData fills it and callCreatePost reads it, so validation
     * must run first.
     */
    private var selectedInterests: String = ""


    /**
     * All setup sits inside the bundle check, so without arguments nothing is wired. requireView
     * means this must run after the view exists.
     */
    override fun initializeComponent(view: View?) {
        val bundle = arguments
        if (bundle != null) {
            imageProfileLocalPath = bundle.getString(Constants.PATH, "")
            postTypeValue = bundle.getString(Constants.POST_TYPE, WSConstants.WS_PARAM_IMAGE)
            imageWidth = bundle.getInt(Constants.IMAGE_WIDTH, 0)
            imageHeight = bundle.getInt(Constants.IMAGE_HEIGHT, 0)
            videoWidth = bundle.getInt(Constants.VIDEO_WIDTH, 0)
            videoHeight = bundle.getInt(Constants.VIDEO_HEIGHT, 0)
            thumbImage = bundle.getString(Constants.THUMBNAIL_IMAGE, "")
            Log.e(TAG + "imageProfileLocalPath", imageProfileLocalPath)
            Log.e(TAG + "postTypeValue", postTypeValue)
            Log.e(TAG + " imageWidth", imageWidth.toString())
            Log.e(TAG + " imageHeight", imageHeight.toString())
            Log.e(TAG + " videoWidth", videoWidth.toString())
            Log.e(TAG + " videoHeight", videoHeight.toString())
            // An image takes its thumbnail from the file itself and hides the play button. A video
            // shows the play button and decodes thumbImage, unless that is "null", in which case a
            // frame is made from the video. Any other type leaves resizedBitmap null.
            when (postTypeValue) {
                WSConstants.WS_PARAM_IMAGE -> {
                    resizedBitmap = FileUtils.getImageThumbnailBitmap(activity!!, imageProfileLocalPath)
                    requireView().findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
                }
                WSConstants.WS_PARAM_VIDEO -> {
                    requireView().findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
                    resizedBitmap = if (thumbImage == "null") {
                        Log.e(TAG, "resizedBitmap null")
                        FileUtils.createVideoThumbnail(activity!!, imageProfileLocalPath)
                    } else {
                        Log.e(TAG, "resizedBitmap not null")
                        FileUtils.getImageThumbnailBitmap(activity!!, thumbImage)
                    }
                }
            }

            requireView().findViewById<ImageView>(R.id.ivPostImage).setImageBitmap(resizedBitmap)

            // The toolbar's skip text is reused as the Post button. Its click goes to onClick.
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip).text =
                getString(R.string.post)

            requireView().findViewById<EditText>(R.id.etTextPost).requestFocus()

            interestModels = ArrayList()
            selectedInterestList = ArrayList()
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
            requireView().findViewById<SwitchCompat>(R.id.scCommenting)
                .setOnCheckedChangeListener(this)

            // Row direction with wrapping lets interest chips flow left to right and onto new
            // lines.
            val layoutManager = FlexboxLayoutManager(activity)
            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.justifyContent = JustifyContent.FLEX_START
            layoutManager.flexWrap = FlexWrap.WRAP
            layoutManager.alignItems = AlignItems.FLEX_START
            requireView().findViewById<RecyclerView>(R.id.rvMyInterests).layoutManager =
                layoutManager
            // Item taps come back through onItemClick because this fragment is passed as the
            // listener.
            myInterestsAdapter = MyInterestsAdapter(activity!!, interestModels!!, this)
            requireView().findViewById<RecyclerView>(R.id.rvMyInterests).adapter =
                myInterestsAdapter
            loadInterestData()
        }
    }


    /**
     * The progress bar stays on and the form stays hidden until the profile answer arrives.
     * reloadData also enters here for a retry.
     */
    private fun loadInterestData() {
        setProgressBarVisible(true)
        requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.GONE
        callAsyncGetInterestData()
    }

    private fun callAsyncGetInterestData() {
        //Check internet connection
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            callgetUserProfile()
        } else {
            // llMain stays GONE; the empty view offers a retry.
            setProgressBarVisible(false)
            setEmptyView(true)
        }
    }

    /**
     * Interests come from the user's profile. The user id comes from Preference, with 0 when none
     * is stored. A 2xx with success status stores the subscription flag and passes the list on. A
     * 2xx with another status shows the server message over the empty view. The logout code logs
     * the user out, and any other HTTP error is parsed from its error body.
     */
    private fun callgetUserProfile() {
        val headers = WSUtils.headers
        val user_id = Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0)
        WSUtils.client!!.getUserProfile(headers, user_id).enqueue(object : Callback<ProfileModel?> {
            override fun onResponse(
                call: Call<ProfileModel?>,
                response: Response<ProfileModel?>
            ) {
                // The reply can arrive after the fragment is detached. Touching views or resources
                // then would fail, so the callback stops early.
                if (!isAdded) return
                setProgressBarVisible(false)
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    // Assumes every 2xx reply carries a body. A missing body throws here.
                    val status: Int = responseBody!!.settings.status
                    val message: String = responseBody.settings.message
                    val dataMain: ProfileData = responseBody.data
                    val interestModels: List<InterestData> = dataMain.interests
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        Preference.getInstance().save("KEY_IS_SUBSCRIBED_USER", dataMain.is_subscribe)
                        setInterestData(interestModels, status, message)
                    } else {
                        setEmptyView(true)
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response.message())
                    logout()
                } else {
                    setEmptyView(true)
                    handleProfileErrorBody(response, activity!!, view!!)
                }
            }

            override fun onFailure(call: Call<ProfileModel?>, t: Throwable) {
                if (!isAdded) return
                setProgressBarVisible(false)
                setEmptyView(true)
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Reads the error body as JSON and shows the WS_STATUS_MESSAGE string of its
     * WS_STATUS_SETTINGS object. Any failure shows the exception's message instead, such as a
     * missing body, text that is not JSON, or a missing settings object, whose null then throws on
     * optString.
     */
    fun handleProfileErrorBody(
        response: Response<ProfileModel?>,
        activity: Activity,
        view: View
    ) {
        try {
            val errorBody = response.errorBody()!!.string()
            val errorData = JSONObject(errorBody)
            val settings = errorData.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val message = settings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, message)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Appends only on success with a non-empty list. The adapter is always notified, and a
     * snackbar with the server message appears whenever the backing list is still empty.
     */
    private fun setInterestData(tempModels: List<InterestData>?, status: Int, message: String?) {
        //check if fragment is attached or not
        if (!isAdded) return
        setProgressBarVisible(false)
        if (status == WSConstants.WS_STATUS_SUCCESS && tempModels != null && tempModels.size > 0) {
            interestModels!!.addAll(tempModels)
        }
        myInterestsAdapter!!.notifyDataSetChanged()
        if (interestModels!!.isEmpty()) {
            AlertManager.showSnackBar(activity, view, true, message)
        }
        // This undoes the GONE set in loadInterestData. When offline or when the profile does not
        // come, the form stays hidden and the empty view offers a retry.
        requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.VISIBLE
    }

    /**
     * Debounce example: with an interval of 1000 ms, a tap at 5000 is taken and one at 5600 is
     * dropped, because 600 is less than 1000. Dropped taps do not move lastClickedTime, so they do
     * not stretch the window.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        // ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) return
        lastClickedTime = SystemClock.elapsedRealtime()
        when (v!!.id) {

            R.id.tvSkip -> {
                // isValidData runs first and short-circuits the network check. It also builds
                // selectedInterests, which callCreatePost needs.
                if (isValidData() && NetworkUtils.isOnline(activity, true, true, true)) {
                    callCreatePost()
                }
            }
        }
    }

    /**
     * SINGLE_TOP reuses a HomeActivity already at the top of the stack instead of stacking a new
     * one. Finishing the host activity keeps Back from returning to this form.
     */
    private fun launchHomeScreen() {
        val intent = Intent(activity, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(Constants.LAUNCH_HOME_SCREEN, true)
        startActivity(intent)
        activity?.finish()
    }


    /**
     * Returns null for a null or empty path. It does not check that the file exists.
     */
    private fun getImageFile(imagePath: String?): File? {
        var imageFile: File? = null
        if (!TextUtils.isEmpty(imagePath)) {
            imageFile = File(imagePath)
        }
        return imageFile
    }

    /**
     * A limit of -1 means no truncation, so [3, 7] becomes "3,7". An empty list gives an empty
     * string, which shows the alert and returns false.
     */
    private fun isValidData(): Boolean {
        selectedInterests = selectedInterestList!!.joinToString(",", "", "", -1, "")
        if (TextUtils.isEmpty(selectedInterests)) {
            AlertManager.showSnackBar(activity, true, getString(R.string.alert_select_interest))
            return false
        }
        return true
    }

    /**
     * Every plain field is sent as its own text part. The commenting value is 1 or 0, read
     * straight from the switch rather than from Preference. Both dimension pairs are built, but an
     * image post sends imageWidth and imageHeight. Any other type sends the video pair: a 1080 by
     * 1920 video sends the video values and ignores the image ones.
     */
    private fun callCreatePost() {
        val textPost: String =
            requireView().findViewById<EditText>(R.id.etTextPost).text.toString().trim()
        val isCommenting: Int = if (requireView().findViewById<SwitchCompat>(R.id.scCommenting).isChecked) 1 else 0
        //postdata
        val postType = RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), postTypeValue)
        val postDescription = RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), textPost)
        val commentEnable =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), isCommenting.toString())
        val interests = RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), selectedInterests)
        val setImageWidth =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), imageWidth.toString())
        val setImageHeight =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), imageHeight.toString())
        val setVideoWidth =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), videoWidth.toString())
        val setVideoHeight =
            RequestBody.create(MediaType.parse(WSConstants.MIME_TYPE_TEXT), videoHeight.toString())

        //image
        val imgFile: File = getImageFile(imageProfileLocalPath!!)!!
        val imageBody = WSUtils.getFileMultiPart(activity!!,
                WSConstants.WS_PARAM_FILE_NAME,
                imgFile)
        // Shown before the request is queued. Both callbacks and onDestroyView dismiss it.
        displayProgressDialog()
        val postClient = WSUtils.getPostClient()!!
        val headers = WSUtils.headers
        postClient.createPost(
            headers,
            postType,
            postDescription,
            commentEnable,
            interests,
            imageBody!!,
            if (postTypeValue == WSConstants.WS_PARAM_IMAGE) setImageWidth else setVideoWidth,
            if (postTypeValue == WSConstants.WS_PARAM_IMAGE) setImageHeight else setVideoHeight
        )
            .enqueue(object : Callback<SuccessModel?> {
                // An early return when detached skips the dismiss below. onDestroyView closes the
                // dialog in that case.
                override fun onResponse(
                    call: Call<SuccessModel?>,
                    response: Response<SuccessModel?>
                ) {
                    //check if fragment is attached or not
                    if (!isAdded) {
                        return
                    }
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        val status: Int = responseBody!!.settings.status
                        val message: String = responseBody.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            AlertManager.showSnackBar(activity, view, false, message)
                            Log.e(TAG, message)
                            // The first-post flag is saved before navigating, so it is stored even
                            // though this fragment's activity finishes right after.
                            Preference.getInstance().save(Preference.KEY_IS_FIRST_POST_ADDED, true)
                            launchHomeScreen()
                        } else {
                            AlertManager.showSnackBar(activity, view, true, message)
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        handleCreatePostErrorBody(response, activity!!, view!!)
                    }
                    // Runs after every branch, including after logout and after error-body
                    // parsing.
                    dismissProgressDialog()
                }

                override fun onFailure(call: Call<SuccessModel?>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
                }
            })
    }

    /**
     * Same error-body parsing as handleProfileErrorBody, for the create-post reply type.
     */
    fun handleCreatePostErrorBody(
        response: Response<SuccessModel?>,
        activity: Activity,
        view: View
    ) {
        try {
            val errorBody = response.errorBody()!!.string()
            val errorData = JSONObject(errorBody)
            val settings = errorData.optJSONObject(WSConstants.WS_STATUS_SETTINGS)
            val message = settings.optString(WSConstants.WS_STATUS_MESSAGE)
            AlertManager.showSnackBar(activity, view, true, message)
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Retry entry from the empty view. It hides that view and runs the whole interest load again.
     */
    override fun reloadData() {
        setEmptyView(false)
        loadInterestData()
    }

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_create_member_post
    }



    /**
     * Mirrors the switch state into KEY_IS_COMMENTING. The upload itself reads the switch, not
     * this preference.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView!!.id) {
            R.id.scCommenting -> if (isChecked) {
                Preference.getInstance().save(Preference.KEY_IS_COMMENTING, true)
            } else if (!isChecked) {
                Preference.getInstance().save(Preference.KEY_IS_COMMENTING, false)
            }
        }
    }

    /**
     * Reads the item's isSelected as it is when the callback fires and syncs the id list to it.
     * The id is added if the item is selected and absent, and removed by value if it is unselected
     * and present. Every other case changes nothing.
     */
    override fun onItemClick(position: Int) {
        val interestId: Int = interestModels!![position].id
        val interestSelectedStatus: Boolean = interestModels!![position].isSelected

        if (!selectedInterestList!!.contains(interestId) && interestSelectedStatus) {
            selectedInterestList!!.add(interestId)
        } else if (selectedInterestList!!.contains(interestId) && !interestSelectedStatus) {
            selectedInterestList!!.remove(interestId)
        }
    }

    /**
     * Decodes the file and scales it to 64 by 64 with no filtering. It returns null if the path is
     * empty, which also shows an alert. It also returns null on any exception, such as an
     * unreadable file or a failed decode, whose null then throws on the !!.
     */
    fun getImageBitmap(path: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            if (!TextUtils.isEmpty(path)) {
                bitmap = BitmapFactory.decodeStream(FileInputStream(path))
                bitmap = Bitmap.createScaledBitmap(bitmap!!, 64, 64, false)
                val baos = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            } else {
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_error_selecting_image))
            }
        } catch (e: Exception) {
        }
        return bitmap
    }

    /**
     * Closes any open progress dialog so it does not outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dismissProgressDialog()
    }

}
