package com.pritator.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pritator.AkaApp
import com.pritator.R
import com.pritator.adapter.CategoryFilterAdapter
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import com.pritator.customview.CircleImageView
import com.pritator.dialog.ImagePickerDialog
import com.pritator.downloadservice.DownloadTracker
import com.pritator.downloadservice.DownloadVideoDatabase
import com.pritator.glide_face_transformation.GlideFaceDetector
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
import com.pritator.model.CelebModel
import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.home_post.AdvertiseNewModel
import com.pritator.model.home_post.HomePostAdvertisementModel
import com.pritator.model.home_post.PostModel
import com.pritator.model.like_unlike.LikeUnlikeReqModel
import com.pritator.model.report.ReportPostReqModel
import com.pritator.model.turnOffOnCommenting.TurnOnOffPostCommentReqModel
import com.pritator.util.CheckForSubscriptionUtil
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.util.Util
import com.pritator.util.VerticalSpacingItemDecorator
import com.pritator.util.VideoPlayerRecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.facebook.FacebookSdk
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.supercharge.shimmerlayout.ShimmerLayout

import java.io.File
import java.util.ArrayList
import java.util.Date

class HomeFragment : BaseFragment(),
        CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick,
        ProfileSettingFragment.OnProfileAvtarEdit,
        CelebListHorizontalFragment.OnFollowUnFollowCelebs,
        OnFollowUnFollowCelebs,
        CommentsFragment.OnCommentListener,
        CheckForSubscriptionUtil.OnSubscriptionTaken,
        loadMorePosts,
        MyDownloadFragment.OnDownloadUpdateCountListener {

    private var adapter: PostsAdapter? = null
    private var advertiseModels: ArrayList<AdvertiseNewModel>? = null
    private var asyncGetPosts: AsyncGetPosts? = null
    private var categoryFilterAdapter: CategoryFilterAdapter? = null
    private var current_page = 0
    private var dialog: BottomSheetDialog? = null
    internal var downloadTracker: DownloadTracker? = null
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var imageProfileLocalPath: String? = null
    private var isFromReload = false
    private var isLoading = false
    private var isSubscribeEvent = false
    private var lastClickedTime: Long = 0
    private var last_page = 0
    private var likeUnlikeReqModel: LikeUnlikeReqModel? = null
    private var loadMoreModel: HomePostAdvertisementModel? = null
    private var playperCurrentPosition: Long = 0
    internal var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null
    private var postLayoutManager: LinearLayoutManager? = null
    private var postModels: ArrayList<PostModel>? = null
    private var reportDialog: BottomSheetDialog? = null
    private var reportPostReqModel: ReportPostReqModel? = null
    private lateinit var sheetView: View
    private var swipeContainer: SwipeRefreshLayout? = null
    private var turnOnOffPostCommentReqModel: TurnOnOffPostCommentReqModel? = null
    private var userProfileImage: String? = null
    private var userType: String? = null
    private var nextPage = 1
    private var userId: Int? = 0
    private val celebListHorizontalFragment = CelebListHorizontalFragment()
    private var mediaObject = ArrayList<HomePostAdvertisementModel>()

    /**
     * This is built when the property is initialized, before initializeComponent runs.
     */
    internal var downloadVideoDao = AkaApp.instance.let {
        DownloadVideoDatabase.getDatabase(it as Context).downloadVideoDao()
    }

    private val profileImagePicker: ImagePickerDialog.ImageSelector = object : ImagePickerDialog.ImageSelector {
        override fun onImageSelected(path: String?, index: Int, mediaType: String?) {
            // A null or empty path is ignored. A mediaType other than "Image" or "Video" also does
            // nothing.
            if (!TextUtils.isEmpty(path)) {
                imageProfileLocalPath = path
                Log.e("TAG", "Post_path : " + imageProfileLocalPath)
                when (mediaType) {
                    "Image" -> {
                        // The timestamp in the name gives each crop its own output file in the
                        // cache dir, so an earlier crop is never overwritten.
                        val file = File(FacebookSdk.getCacheDir(), "CropImage" + (Date()).time + ".jpg")// Date + time
                        val uCrop = UCrop.of(
                                Uri.fromFile(File(imageProfileLocalPath!!)), Uri.fromFile(file))
                                .useSourceImageAspectRatio()
                        val options = UCrop.Options()
                        options.setFreeStyleCropEnabled(false)
                        options.setAllowedGestures(
                                UCropActivity.SCALE,
                                UCropActivity.ROTATE,
                                UCropActivity.ALL
                        )
                        uCrop.withOptions(options)
                        // UCrop starts from the activity, so the cropped result is delivered to
                        // the activity's onActivityResult, not to this fragment.
                        uCrop.start(activity!!)
                    }
                    "Video" -> {
                        // Videos skip cropping and go straight to the video screen.
                        launchVideoFragmentScreen(imageProfileLocalPath!!)
                    }
                }
            }
        }
    }

    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Paging runs only while pages remain, after the first fetch has created
            // asyncGetPosts, and once that fetch has FINISHED. Together with the isLoading and
            // isRefreshing checks below, this keeps scroll events from firing a second request for
            // the same page.
            if (current_page < last_page && asyncGetPosts != null) {
                if (asyncGetPosts!!.status == AsyncTask.Status.FINISHED) {
                    if (!swipeContainer!!.isRefreshing && !isLoading) {
                        if (Util.needLoadMore(postLayoutManager!!)) {
                            if (NetworkUtils.isNetworkAvailable(activity!!)) {
                                // Pull-to-refresh is turned off while a page loads, so a refresh
                                // cannot run alongside paging.
                                swipeContainer!!.isEnabled = false
                                callAsyncGetPosts()
                                addLoadMore()
                                // isLoading is set here, after the request starts, and every later
                                // scroll event is ignored until it is cleared.
                                isLoading = true
                            }
                        }
                    }
                }
            }
        }
    }

    private var newNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // This action string must match the IntentFilter registered in initializeComponent.
            if (intent.action == "INTENT_FILTER_ACTION_NEW_NOTIFICATION") {
                updateNotificationBadge()
            }
        }
    }

    override fun reloadData() {
        setProgressBarVisible(true)
        callCategoryFilterApi();
        // The shimmer placeholder is shown while the category filters, celeb list and posts
        // reload.
        requireView().findViewById<ShimmerLayout>(R.id.shimmer_layout_home).startShimmerAnimation()
        requireView().findViewById<ShimmerLayout>(R.id.shimmer_layout_home).visibility = View.VISIBLE
        refreshCeleblistAndHomePostAgain();
    }

    override fun initializeComponent(view: View?) {

        downloadTracker = AkaApp.instance.downloadTracker

        postModels = ArrayList()
        advertiseModels = ArrayList()
        postCombineModels = ArrayList()
        loadMoreModel = HomePostAdvertisementModel()
        // This is the placeholder row that addLoadMore appends while the next page is fetched.
        loadMoreModel!!.viewType = Constants.VIEW_TYPE_LOADING
        celebListHorizontalFragment.setOnFollowHorizontalCelebsListner(this);
        celebListHorizontalFragment.setOnFollowListener(this);
        replaceFragment(R.id.containerCelebs, childFragmentManager, celebListHorizontalFragment, true, false)

        requireView().findViewById<CircleImageView>(R.id.ivUserProfilePic).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibNotification).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibSearch).setOnClickListener(this)
        requireView().findViewById<View>(R.id.header).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvUnsubscribeUser).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.header_ibBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ibDownloa).setOnClickListener(this)

        if (NetworkUtils.isOnline(activity, true, true, true))
            callgetUserProfile()
        GlideFaceDetector.initialize(activity);

        // With no stored values, userType defaults to "Follower" and userId to 0.
        userType = Preference.getInstance().get("USER_TYPE", "Follower");
        userId = Preference.getInstance().get("USER_ID", 0);

        // The receiver is registered on the activity's LocalBroadcastManager, so it must be
        // unregistered on that same instance.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                newNotificationReceiver,
                IntentFilter("INTENT_FILTER_ACTION_NEW_NOTIFICATION")
        );

        // The badge shows 0 when the viewDowload preference is set. Otherwise it shows the number
        // of tracked downloads, or 0 if there is no tracker.
        val downloadCount =
                if (Preference.getInstance().viewDowload)
                    0
                else {
                    downloadTracker?.downloads?.size ?: 0
                }
        setDownloadCount(downloadCount)

        // video fab
        requireView().findViewById<FloatingActionButton>(R.id.fabVideo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)
                launchImagePickerDialog(POST_MEDIA_ICON_VIDEO)
            }

        })

        // photo fab
        requireView().findViewById<FloatingActionButton>(R.id.fabCamera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)
                launchImagePickerDialog(POST_MEDIA_ICON_IMAGE)
            }

        })

        setupFilterRecyclerView()
        callCategoryFilterApi()

        adapter = PostsAdapter(activity!!, postCombineModels!!, this, initGlide(), HomeFragment())
        postLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Stable ids must be set before the adapter is attached to a RecyclerView, and the adapter
        // must then return a unique getItemId for each row.
        adapter?.setHasStableIds(true)
        val itemDecorator = VerticalSpacingItemDecorator(10)
        requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts).addItemDecoration(itemDecorator)
        requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts).setLoadMorePostsListner(this@HomeFragment)

        swipeContainer = view?.findViewById(R.id.scRefresh);
        swipeContainer!!.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light);
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData();
            }
        })
        // Pull-to-refresh starts disabled. The paging paths above disable it again whenever a page
        // is loading.
        swipeContainer!!.isEnabled = false
    }

    private fun setupFilterRecyclerView() {

        categoryFilterAdapter = CategoryFilterAdapter(null, initGlide(), this)

        requireView().findViewById<RecyclerView>(R.id.rvCategoryFilter).apply {
            // The horizontal filter list does not pass its scrolls on to a nested-scrolling
            // parent.
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = categoryFilterAdapter
        }

    }

    override fun loadMoreData() {
        requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)
        if (!swipeContainer!!.isRefreshing) {
            Log.e(TAG, "homeNestedScrollView");
            // True once the last item is on screen. For example, 5 children with the first visible
            // at position 15 and itemCount 20 gives 20 >= 20, so the next page loads.
            if ((postLayoutManager!!.childCount
                            + postLayoutManager!!.findFirstVisibleItemPosition()) >= postLayoutManager!!.itemCount
                    && current_page < last_page) {
                // Nothing pages until asyncGetPosts exists, so the first load must come from
                // another path.
                if (asyncGetPosts != null) {
                    if (asyncGetPosts!!.status == AsyncTask.Status.FINISHED) {
                        if (!swipeContainer!!.isRefreshing && !isLoading) {
                            if (NetworkUtils.isNetworkAvailable(activity!!)) {
                                swipeContainer!!.isEnabled = false
                                addLoadMore()
                                callAsyncGetPosts()
                                isLoading = true
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onLoadMorePosts() {
        if (!swipeContainer!!.isRefreshing) {
            Log.e(TAG, "homeNestedScrollView");
            // The guards after this line match loadMoreData: nothing else is fetched while a task
            // runs, a refresh is active, or isLoading is set.
            if ((postLayoutManager!!.childCount <= postLayoutManager!!.itemCount
                            + postLayoutManager!!.findFirstVisibleItemPosition()) && current_page < last_page) {
                if (asyncGetPosts != null) {
                    if (asyncGetPosts!!.status == AsyncTask.Status.FINISHED) {
                        if (!swipeContainer!!.isRefreshing && !isLoading) {
                            if (NetworkUtils.isNetworkAvailable(activity!!)) {
                                swipeContainer!!.isEnabled = false
                                addLoadMore()
                                callAsyncGetPosts()
                                isLoading = true
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun initGlide(): RequestManager {

        val options = RequestOptions()
                .placeholder(R.drawable.ic_placeholder_profile)
                .error(R.drawable.white_background)

        // Glide.with(this) ties image requests to this fragment's lifecycle. Every request shows
        // the profile placeholder while loading and the white background if loading fails.
        return Glide.with(this).setDefaultRequestOptions(options)
    }

    private fun launchImagePickerDialog(postTypeMedia: Byte) {
        val bundle = Bundle()
        val imagePickerDialog = ImagePickerDialog()
        bundle.putByte("FROM", 5.toByte())
        // Tells the picker which media icon to use, taking POST_MEDIA_ICON_IMAGE or
        // POST_MEDIA_ICON_VIDEO.
        bundle.putByte("FROM_MEDIA_ICON", postTypeMedia)
        imagePickerDialog.arguments = bundle
        imagePickerDialog.setImageSelector(profileImagePicker)
        val fragmentManager = fragmentManager
        // When there is no fragment manager, the picker is simply not shown.
        if (fragmentManager != null) {
            imagePickerDialog.show(fragmentManager, imagePickerDialog::class.simpleName)
        }
    }

    override fun onFollowCelebs(celebModel: CelebModel) {

    }

    private fun launchMentionScreen(fileImage: String?) {
        Log.e("TAG", "Post_path : " + fileImage!!)

    }

    override fun onPause() {
        super.onPause()
        // requireView throws if the view is already gone, so this method assumes the view still
        // exists.
        requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)
        if (requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null)
            // Pausing here stops video playback while the fragment is not in the foreground.
            requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts).pausePlayer()
    }

    companion object {
        /**
         * These are byte codes passed to ImagePickerDialog under "FROM_MEDIA_ICON".
         */
        private const val POST_MEDIA_ICON_IMAGE = 0.toByte()
        private const val POST_MEDIA_ICON_VIDEO = 1.toByte()
    }

}
