package com.pritator.fragment

import android.util.Log
import android.widget.Toast
import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Util
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

class HomeFragment : BaseFragment(), CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick,
    ProfileSettingFragment.OnProfileAvtarEdit, CelebListHorizontalFragment.OnFollowUnFollowCelebs,
    OnFollowUnFollowCelebs, CommentsFragment.OnCommentListener, CheckForSubscriptionUtil.OnSubscriptionTaken,
    MyDownloadFragment.OnDownloadUpdateCountListener,
    loadMorePosts {

    var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null

    private fun shareDeepLink(isAdvertisement: Boolean, position: Int) {
        var postId = ""
        var postDescription = ""
        var postImageUrl = ""
        var postAdvertiseType = ""
        if (isAdvertisement) {
            // The caller must pass a valid position whose item carries advertiseData. The !!
            // lookups run outside the try in makePostDeepLink, so a null list or item throws here.
            postId = postCombineModels!![position].advertiseData!!.id.toString()
            postDescription = postCombineModels!![position].advertiseData!!.description
            // Only "Image" and "Video" post types yield a preview image; any other type sends an
            // empty image URL.
            postImageUrl = when (postCombineModels!![position].advertiseData!!.post_type) {
                "Image" -> postCombineModels!![position].advertiseData!!.img_url
                "Video" -> postCombineModels!![position].advertiseData!!.video_prev_img_url
                else -> ""
            }
            // This value travels as HOME_POST_OR_ADVERTISEMENT, so whatever opens the link must
            // use the same "advertise"/"post" strings.
            postAdvertiseType = "advertise"
        } else {
            // Here the item must carry postData instead; the list can hold both kinds of entry.
            postId = postCombineModels!![position].postData!!.id.toString()
            postDescription = postCombineModels!![position].postData!!.description
            postImageUrl = when (postCombineModels!![position].postData!!.post_type) {
                "Image" -> postCombineModels!![position].postData!!.img_url
                "Video" -> postCombineModels!![position].postData!!.video_prev_img_url
                else -> ""
            }
            postAdvertiseType = "post"
        }
        makePostDeepLink(
            "SHARE_DEEPLINK",
            postDescription,
            postImageUrl,
            postId,
            postAdvertiseType
        )
    }

    /**
     * This matches shareDeepLink apart from the action string, so changes to field selection
     * belong in both.
     */
    private fun copyDeepLink(isAdvertisement: Boolean, position: Int) {
        var postId = ""
        var postDescription = ""
        var postImageUrl = ""
        var postAdvertiseType = ""
        if (isAdvertisement) {
            postId = postCombineModels!![position].advertiseData!!.id.toString()
            postDescription = postCombineModels!![position].advertiseData!!.description
            postImageUrl = when (postCombineModels!![position].advertiseData!!.post_type) {
                "Image" -> postCombineModels!![position].advertiseData!!.img_url
                "Video" -> postCombineModels!![position].advertiseData!!.video_prev_img_url
                else -> ""
            }
            postAdvertiseType = "advertise"
        } else {
            postId = postCombineModels!![position].postData!!.id.toString()
            postDescription = postCombineModels!![position].postData!!.description
            postImageUrl = when (postCombineModels!![position].postData!!.post_type) {
                "Image" -> postCombineModels!![position].postData!!.img_url
                "Video" -> postCombineModels!![position].postData!!.video_prev_img_url
                else -> ""
            }
            postAdvertiseType = "post"
        }
        makePostDeepLink(
            "COPY_DEEPLINK",
            postDescription,
            postImageUrl,
            postId,
            postAdvertiseType
        )
    }

    // Builds a Branch short link for the item, then copies or shares it depending on the action
    private fun makePostDeepLink(
        action: String,
        postDescription: String,
        postImageUrl: String,
        postId: String,
        postAdvertiseType: String
    ) {
        // Any exception while building the link is only printed, so the user sees no toast in that
        // case.
        try {
            val buo: BranchUniversalObject = BranchUniversalObject()
                .setCanonicalIdentifier("Content")
                .setTitle(getString(R.string.aka_app))
                .setContentDescription(postDescription)
                .setContentImageUrl(postImageUrl)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)


            // POST_ID, HOME_POST_OR_ADVERTISEMENT and NAV_TO are the keys the link carries back
            // into the app.
            val lp: LinkProperties = LinkProperties()
                .setFeature("Sharing")
                .addControlParameter("POST_ID", postId)
                .addControlParameter("HOME_POST_OR_ADVERTISEMENT", postAdvertiseType)
                .addControlParameter("NAV_TO", "Details")

            // getShortUrl is called with activity!!, so this must run while the fragment is
            // attached. A null result, or an action other than the two below, shows the error
            // toast.
            val shortUrl = buo.getShortUrl(activity!!, lp)
            if (shortUrl != null && action.equals("COPY_DEEPLINK")) {
                Log.e("copyDeepLinkshortUrl", shortUrl)
                Util.setClipboard(activity, shortUrl)
            } else if (shortUrl != null && action.equals("SHARE_DEEPLINK")) {
                Log.e("SHARE_DEEPLINKshortUrl", shortUrl)
                Util.shareItem(activity, shortUrl, "Share post link")
            } else {
                Toast.makeText(activity!!, getString(R.string.alert_some_error), Toast.LENGTH_SHORT)
                    .show()
            }

        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    private fun launchProfileSettings() {
        val profileSettingFragment = ProfileSettingFragment()
        // Both listeners are set before the fragment is added, so its callbacks reach this
        // fragment.
        profileSettingFragment.setPeofilePicEditListner(this)
        profileSettingFragment.setOnFollowListener(this)
        addFragment(
            R.id.containerHome,
            this,
            profileSettingFragment,
            true,
            false
        )
    }
}
