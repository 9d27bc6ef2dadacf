package com.pritator.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.downloadservice.DownloadTracker
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.like_unlike.LikeUnlikeReqModel
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.VideoPlayerRecyclerView
import com.github.clans.fab.FloatingActionMenu

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick, ProfileSettingFragment.OnProfileAvtarEdit, CelebListHorizontalFragment.OnFollowUnFollowCelebs, OnFollowUnFollowCelebs, CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken, loadMorePosts, MyDownloadFragment.OnDownloadUpdateCountListener {


    /**
     * Mixed feed of post and advertisement rows. Click callbacks index it by adapter position, so
     * it must stay in step with the adapter.
     */
    var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null

    private var userId: Int? = 0
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var likeUnlikeReqModel: LikeUnlikeReqModel? = null
    var downloadTracker: DownloadTracker? = null

    /**
     * Shows one less than the tracker's download count: 3 downloads give a badge of 2. With no
     * tracker or no downloads the badge is left as it was.
     */
    override fun updateCount() {
        if (downloadTracker?.getDownloads()?.size != null) {
            if (downloadTracker?.getDownloads()?.size!! > 0) {
                setDownloadCount(downloadTracker?.getDownloads()?.size!! - 1)
            }
        }
    }

    override fun onItemClick(position: Int, view: View, isAdvertisement: Boolean, isLike: Boolean) {
        if (view.id == R.id.cardlike) {
            likeUnlikeReqModel = LikeUnlikeReqModel()

            if (isAdvertisement) {
                // Advertisement rows read advertiseData and post rows read postData; the field
                // read must be non-null or the !! throws.
                likeUnlikeReqModel!!.post_id = postCombineModels!![position].advertiseData!!.id
                likeUnlikeReqModel!!.type = "advertise"

                if (!isLike) {
                    likeUnlikeReqModel!!.like = 0
                } else {
                    likeUnlikeReqModel!!.like = 1
                }

            } else {
                likeUnlikeReqModel!!.post_id = postCombineModels!![position].postData!!.id
                likeUnlikeReqModel!!.type = "post"

                if (!isLike) {
                    likeUnlikeReqModel!!.like = 0
                } else {
                    likeUnlikeReqModel!!.like = 1
                }
            }

            // The like is only sent when online; offline, the tap changes nothing on the server.
            if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
                callLikeUnLikePost(likeUnlikeReqModel!!)
            }

        }
    }

    @SuppressLint("LogNotTimber")
    override fun onItemClick(position: Int, view: View, isAdvertisement: Boolean) {

        // Pause the feed video before any click action so playback doesn't continue behind a
        // full-screen viewer or new screen.
        if(requireView().findViewById<VideoPlayerRecyclerView?>(R.id.rvPosts) != null) {
            requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.pausePlayer()
        }
        requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)

        // A fresh request on every click, so the id and type from an earlier click never carry
        // over.
        likeUnlikeReqModel = LikeUnlikeReqModel()
        when (view.id) {

            R.id.cardImg, R.id.cardPrice, R.id.cardPost -> {
                // Open the post's image or video full screen
                if (isAdvertisement) {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].advertiseData!!.id
                    likeUnlikeReqModel?.type = "advertise"

                    // Display full screen of video/image.
                    when (postCombineModels!![position].advertiseData!!.post_type) {
                        "Image" -> {
                            launchFullScreenImage(postCombineModels!![position].advertiseData!!.img_url)
                        }
                        "Video" -> {
                            launchVideoPlayFullScreen(postCombineModels!![position].advertiseData!!.img_url, postCombineModels!![position].advertiseData!!.description)
                        }
                    }

                } else {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].postData!!.id
                    likeUnlikeReqModel!!.type = "post"

                    val post_type = postCombineModels!![position].postData!!.post_type
                    if (userId == postCombineModels!![position].postData!!.user_id) {
                        launchPostAccordingType(post_type, position)
                    } else {
                        launchPostAccordingType(post_type, position)
                    }
                }

                // Opening a post also sends a like for it.
                if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
                    // Opening a post always sends like = 1, never 0, so it cannot remove an
                    // existing like.
                    likeUnlikeReqModel?.like = 1
                    callLikeUnLikePost(likeUnlikeReqModel!!)
                }
            }

            2131362141, 2131362594, 2131362653 -> {
                // Open the comments of the post
                if (isAdvertisement) {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].advertiseData!!.id
                    likeUnlikeReqModel?.type = "advertise"

                    launchComments(postCombineModels!![position].advertiseData!!.id, position, this, "advertise")

                } else {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].postData!!.id
                    likeUnlikeReqModel!!.type = "post"

                    launchComments(postCombineModels!![position].postData!!.id, position, this, "post")
                }
            }

            R.id.txtShare -> {
                shareDeepLink(isAdvertisement, position)
            }

            R.id.imgCritic -> {
                openBottomsheetDialog(position)
            }

            R.id.cardProfile -> {
                if (!isAdvertisement) {
                    // Only a post's own author is sent to profile settings; any other author opens
                    // that user's profile page.
                    if (postCombineModels!![position].postData!!.user_id.equals(Preference.getInstance().get("USER_ID", ""))) {
                        launchProfileSettings()
                    } else {
                        val fragment = CelebsProfileFragment()
                        val bundle = Bundle()
                        // The author id is passed as a string, so the receiving fragment must read
                        // it with getString.
                        bundle.putString("POST_USER_ID", postCombineModels!![position].postData!!.user_id.toString())
                        fragment.arguments = bundle
                        addFragment(R.id.containerHome, this, fragment, true, false)
                    }
                }

            }

            R.id.btnfollow -> {

                // Following goes ahead only when this check returns true; otherwise the click just
                // logs and does nothing.
                if (CheckForSubscriptionUtil.isSubscribedUser(activity!!, this@HomeFragment, postCombineModels!![position].postData!!.user.is_following, this, position, postCombineModels!![position].postData!!.user_id)) {
                    Log.e(TAG, "Do follow in HomeFragment")

                    followUnfollowReqModel = FollowUnfollowReqModel()
                    followUnfollowReqModel!!.following_id = postCombineModels!![position].postData!!.user_id

                    // Status toggles the current state: 0 for a user already followed, 1
                    // otherwise.
                    if (postCombineModels!![position].postData!!.user.is_following) {
                        followUnfollowReqModel!!.status = 0
                    } else {
                        followUnfollowReqModel!!.status = +1
                    }
                    if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
                        callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
                    }
                } else {
                    Log.e(TAG, "Do nothing")
                }
            }
        }
    }

    /**
     * Only "Image" and "Video" open anything; any other type, including a differently cased one,
     * is ignored.
     */
    private fun launchPostAccordingType(post_type: String, position: Int) {
        // Display full screen of video/image.
        when (post_type) {
            "Image" -> {
                launchFullScreenImage(postCombineModels!![position].postData!!.img_url)
            }

            "Video" -> {
                launchVideoPlayFullScreen(postCombineModels!![position].postData!!.img_url, postCombineModels!![position].postData!!.description)
            }
        }
    }

}
