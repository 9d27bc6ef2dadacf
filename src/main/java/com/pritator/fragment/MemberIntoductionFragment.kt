/*
 * Shows the signed-in member's photo and greeting and lets them move on to a celebrity list or
 * pick media from a swipe gesture. A completed MotionLayout swipe opens an ImagePickerDialog whose
 * arguments say which end state was reached, and the dialog reports back through
 * profileImagePicker. A picked video is handed to VideoRecordFragment; a picked image is first
 * sent to UCrop for cropping. Every next screen is added into R.id.containerLogin with a
 * FROM_MEMBER_INTRODUCTION marker in its arguments, so it can tell it was opened from here.
 */
package com.pritator.fragment

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout

import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.dialog.ImagePickerDialog
import com.pritator.imageeditor.tools.EditImageFragment
import com.pritator.util.Constants
import com.pritator.util.Preference
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants
import com.facebook.FacebookSdk
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.Date

class MemberIntoductionFragment : BaseFragment() {
    /**
     * Holds the last non-empty path returned by the image picker; it stays null until a selection
     * arrives.
     */
    private var imageProfileLocalPath: String? = null
    /**
     * Set to true each time resetTransitions sends the swipe back to its start.
     */
    private var resetTransition = false
    override fun defineLayoutResource(): Int {
        return R.layout.fragment_member_introduction
    }

    /**
     * The listener registered below refers to profileImagePicker, which is a property initialiser,
     * so it already exists by the time this runs.
     */
    override fun initializeComponent(view: View) {
        requireView().findViewById<Button>(R.id.btnConnect).setOnClickListener(this)
        setMemberDetail()

        requireView().findViewById<MotionLayout>(R.id.motionLayout)
                .setTransitionListener(object : MotionLayout.TransitionListener {
                    override fun onTransitionStarted(p0: MotionLayout?, p1: Int, p2: Int) {

                    }

                    override fun onTransitionChange(p0: MotionLayout?, p1: Int, p2: Int, p3: Float) {

                    }

                    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
                        // Only a finished forward swipe opens the picker; a completion at any
                        // other state just logs.
                        if (motionLayout.currentState == motionLayout.endState) {
                            val dialogImagePicker = ImagePickerDialog()
                            var bundle = Bundle()
                            bundle.putByte(Constants.FROM, Constants.FROM_MEMBER_INTRODUCTION)
                            // Picks the media icon flag: 0 when the end state is the first
                            // constraint set id of the layout, otherwise 1.
                            if (motionLayout.endState == motionLayout.constraintSetIds[0]) {
                                Log.d("Transition called", "cl clPink")
                                // Rewinds the swipe before the dialog appears, so the control is
                                // back at rest when the dialog closes. That rewind finishes at the
                                // start state, so it lands in the logging branch below instead of
                                // reopening the dialog.
                                resetTransitions(motionLayout)
                                bundle.putByte(Constants.FROM_MEDIA_ICON, 0)
                            } else {
                                Log.d("Transition called", "cl clBlue")
                                resetTransitions(motionLayout)
                                bundle.putByte(Constants.FROM_MEDIA_ICON, 1)
                            }

                            dialogImagePicker.arguments = bundle
                            dialogImagePicker.setImageSelector(profileImagePicker)
                            // If the fragment is no longer attached and fragmentManager is null,
                            // no dialog is shown and the swipe has still been rewound.
                            fragmentManager?.let {
                                dialogImagePicker.show(it,
                                        MemberIntoductionFragment::class.simpleName)
                            }
                        } else {
                            Log.d("button is reversing", "in negative direction")
                        }
                    }

                    override fun onTransitionTrigger(motionLayout: MotionLayout, i: Int, b: Boolean, f: Float) {

                    }
                })
    }

    /**
     * Both values come from Preference with "" as the default, so a missing entry gives an empty
     * image path and an empty name.
     */
    private fun setMemberDetail() {
        val userImage = Preference.getInstance()[Preference.PREFERENCE_USER_THUMB_PHOTO, ""]
        val userName: String? = Preference.getInstance()[Preference.PREFERENCE_USER_FULL_NAME, ""]
        // The placeholder drawable stands in for the picture when userImage is empty or cannot be
        // loaded.
        ImageLoader.loadImage(activity, requireView().findViewById<CircleImageView>(R.id.ivProfilePic), userImage, R.drawable.ic_placeholder_profile)
        // When the name is null or empty, the greeting is left as the layout defines it.
        if (!TextUtils.isEmpty(userName)) {
            val tvUserName = requireView().findViewById<TextView>(R.id.tvUserName)
            tvUserName.text = getString(R.string.hi_membername, userName)
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btnConnect -> {
                val celebListFragment = CelebsListFragment()
                var bundle = Bundle()
                bundle.putByte(Constants.FROM, Constants.FROM_MEMBER_INTRODUCTION)
                celebListFragment.arguments = bundle
                // The celebrity list is added on top of this fragment in the login container with
                // the same flags that are used for the edit and video screens below.
                addFragment(R.id.containerLogin, this, celebListFragment, true, false)
            }
            else -> {

            }
        }
    }

    override fun reloadData() {

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * Opens the image editor on a local file, tagging the post type as image. It is public, so
     * callers outside this class can start it with a path they already hold.
     */
    fun launchEditImageFragment(imageProfileLocalPath: String) {
        val editImageFragment = EditImageFragment()
        val bundle = Bundle()
        bundle.putByte(Constants.FROM, Constants.FROM_MEMBER_INTRODUCTION)
        bundle.putString(Constants.BUNDLE_KEY_IMAGE, imageProfileLocalPath)
        bundle.putString(Constants.POST_TYPE, WSConstants.WS_PARAM_IMAGE)
        editImageFragment.arguments = bundle
        addFragment(R.id.containerLogin, this, editImageFragment, true, false)
    }

    private val profileImagePicker = object : ImagePickerDialog.ImageSelector {
        // A null or empty path is only logged, and imageProfileLocalPath keeps its earlier value.
        override fun onImageSelected(path: String?, position: Int, postType: String?) {
            if (!TextUtils.isEmpty(path)) {
                imageProfileLocalPath = path
                Log.e("TAG", "Post_path : $imageProfileLocalPath")
                when (postType) {
                    WSConstants.WS_PARAM_VIDEO -> {
                        launchVideoFragmentScreen(imageProfileLocalPath!!)
                    }
                    WSConstants.WS_PARAM_IMAGE -> {
                        // Each crop writes to a new file in the Facebook SDK cache directory,
                        // named "CropImage" plus the current time in milliseconds, so crops do not
                        // overwrite one another.
                        val destinationUri: Uri = Uri.fromFile(File(FacebookSdk.getCacheDir(), "CropImage" + Date().time + ".jpg"))
                        val options: UCrop.Options = UCrop.Options()
                        options.setFreeStyleCropEnabled(false)
                        options.setAllowedGestures(1, 2, 3)
                        // UCrop is started from the activity, so the crop result goes to the host
                        // activity and not to this fragment. Free-style cropping is off, and the
                        // frame keeps the source image's aspect ratio.
                        UCrop.of(Uri.fromFile(File(imageProfileLocalPath!!)), destinationUri)
                                .useSourceImageAspectRatio()
                                .withOptions(options)
                                .start(activity!!)
                    }

                    else -> {

                    }
                }

            } else Log.e("TAG", "Post_path :empty")
        }
    }

    /**
     * Hands the picked video path to VideoRecordFragment under KEY_VIDEO_URL, tagged as a video
     * post.
     */
    private fun launchVideoFragmentScreen(path: String) {
        val videoRecordFragment = VideoRecordFragment()
        val bundle = Bundle()
        bundle.putByte(Constants.FROM, Constants.FROM_MEMBER_INTRODUCTION)
        bundle.putString(Constants.KEY_VIDEO_URL, path)
        bundle.putString(Constants.POST_TYPE, WSConstants.WS_PARAM_VIDEO)
        videoRecordFragment.arguments = bundle
        addFragment(R.id.containerLogin, this, videoRecordFragment, true, false)
    }

    private fun resetTransitions(motionLayout: MotionLayout) {
        motionLayout.transitionToStart()
        resetTransition = true
    }

}
