/*
 * Runs the home feed screen: a child celebrity strip, a horizontal category filter, and a paged
 * vertical list that mixes posts with advertisements and plays videos inline. initializeComponent
 * wires the views and asks for categories. Their success calls loadData, which starts
 * AsyncGetPosts for page nextPage, and its onPostExecute hands the interleaved page to setData.
 * setData edits postCombineModels, the same list PostsAdapter draws, then sends the matching
 * notify call, so every change to that list must be followed by an adapter notification. Row
 * clicks fan out to Retrofit calls whose callbacks return early once the fragment is no longer
 * added.
 */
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
import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.SystemClock
import android.view.View.GONE
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.pritator.AkaApp
import com.pritator.R
import com.pritator.adapter.CategoryFilterAdapter
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.PostsAdapter
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.dialog.ImagePickerDialog
import com.pritator.downloadservice.DownloadTracker
import com.pritator.downloadservice.DownloadVideoDatabase
import com.pritator.glide_face_transformation.GlideFaceDetector
import com.pritator.interfaces.OnFollowUnFollowCelebs
import com.pritator.interfaces.loadMorePosts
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
import com.pritator.activity.BaseActivity
import com.pritator.activity.FullScreenImageActivity
import com.pritator.activity.PlayVideoActivity
import com.pritator.downloadservice.DownloadVideo
import com.pritator.downloadservice.DownloadVideoDao
import com.pritator.imageeditor.tools.EditImageFragment
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.home_post.HomePostResponse
import com.pritator.model.interest_list.InterestListResponse
import com.pritator.model.like_unlike.LikeUnlikeResponse
import com.pritator.model.userProfile.ProfileModel
import com.pritator.util.ActivityUtils
import com.pritator.util.AlertManager
import com.pritator.util.DownloadCompleteEvent
import com.pritator.util.PlayerPosition
import com.pritator.util.SubscriptionEvent
import com.pritator.util.UpdateDownloadEvent
import com.pritator.util.imageloader.ImageLoader
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils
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
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.offline.Download
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.util.ArrayList
import java.util.Date

/**
 * Implements the adapters' click callbacks, the child screens' follow, comment and avatar
 * callbacks, the subscription gate callback, the download count callback and the list's load-more
 * callback, so many of its overrides are entered from other screens rather than from this file.
 */
class HomeFragment : BaseFragment(),
        CelebsAdapter.OnItemClick, PostsAdapter.OnItemClick,
        ProfileSettingFragment.OnProfileAvtarEdit,
        CelebListHorizontalFragment.OnFollowUnFollowCelebs,
        OnFollowUnFollowCelebs,
        CommentsFragment.OnCommentListener,
        CheckForSubscriptionUtil.OnSubscriptionTaken,
        loadMorePosts,
        MyDownloadFragment.OnDownloadUpdateCountListener {

    /**
     * Created in initializeComponent over postCombineModels; rvPosts receives it only in setData,
     * after the first successful non-empty page.
     */
    private var adapter: PostsAdapter? = null
    private var advertiseModels: ArrayList<AdvertiseNewModel>? = null
    private var asyncGetPosts: AsyncGetPosts? = null
    private var categoryFilterAdapter: CategoryFilterAdapter? = null
    /**
     * Page numbers the server reported for the last fetched page. They are written on the
     * AsyncGetPosts worker thread and read on the main thread in setData and the load-more checks;
     * while current_page < last_page, more pages may be requested.
     */
    private var current_page = 0
    private var dialog: BottomSheetDialog? = null
    internal var downloadTracker: DownloadTracker? = null
    private var followUnfollowReqModel: FollowUnfollowReqModel? = null
    private var imageProfileLocalPath: String? = null
    /**
     * Set by refreshCeleblistAndHomePostAgain so that the next setData clears the list and scrolls
     * to the top, as a pull-to-refresh would; setData resets it.
     */
    private var isFromReload = false
    /**
     * True from the moment a load-more request starts until setData runs, which blocks a second
     * load-more for the same page.
     */
    private var isLoading = false
    /**
     * Last value of SubscriptionEvent.isUpdate; when the fragment is shown again, it makes
     * onHiddenChanged choose reloadData over simply resuming the player.
     */
    private var isSubscribeEvent = false
    /**
     * elapsedRealtime of the last click that onClick accepted, used to drop repeat taps.
     */
    private var lastClickedTime: Long = 0
    private var last_page = 0
    private var likeUnlikeReqModel: LikeUnlikeReqModel? = null
    /**
     * A single loading-row item. The same instance is appended by addLoadMore and taken out by
     * removeLoadMore, so the list holds at most one loading row.
     */
    private var loadMoreModel: HomePostAdvertisementModel? = null
    /**
     * Player position from the latest PlayerPosition event. It is cleared in onStop, and when it
     * is non-zero, onResume resumes the video at that position.
     */
    private var playperCurrentPosition: Long = 0
    /**
     * The list PostsAdapter renders, holding posts, advertisements and possibly the loading row;
     * it is changed only together with an adapter notify call.
     */
    internal var postCombineModels: ArrayList<HomePostAdvertisementModel>? = null
    private var postLayoutManager: LinearLayoutManager? = null
    private var postModels: ArrayList<PostModel>? = null
    private var reportDialog: BottomSheetDialog? = null
    private var reportPostReqModel: ReportPostReqModel? = null
    /**
     * The action sheet view from the latest openBottomsheetDialog. manageDownloadVisibility works
     * on it, so the sheet must be inflated before that method runs.
     */
    private lateinit var sheetView: View
    private var swipeContainer: SwipeRefreshLayout? = null
    private var turnOnOffPostCommentReqModel: TurnOnOffPostCommentReqModel? = null
    private var userProfileImage: String? = null
    private var userType: String? = null
    /**
     * The page number AsyncGetPosts asks for next. loadData resets it to 1, and the task adds one
     * after any page that is not the last.
     */
    private var nextPage = 1
    /**
     * Signed-in user's id from preferences, compared with a post's user_id to decide whether the
     * action sheet shows owner options.
     */
    private var userId: Int? = 0
    /**
     * Child fragment holding the horizontal celebrity list. It is created with this fragment,
     * placed in containerCelebs, and reloaded through loadCelebsData.
     */
    private val celebListHorizontalFragment = CelebListHorizontalFragment()
    private var mediaObject = ArrayList<HomePostAdvertisementModel>()
    private var downloads = ArrayList<Download>()
    private var downloadsAds = ArrayList<Download>()

    /**
     * Data access object for stored download rows, obtained from the application instance when the
     * fragment object is built; downloadVideo inserts into it.
     */
    internal var downloadVideoDao = AkaApp.getInstance().let {
        DownloadVideoDatabase.getDatabase(it as Context).downloadVideoDao()
    }

    /**
     * Receives the path picked in ImagePickerDialog. A null or empty path is ignored, an image
     * goes through UCrop, a video opens VideoRecordFragment, and any other media type does
     * nothing.
     */
    private val profileImagePicker: ImagePickerDialog.ImageSelector = object : ImagePickerDialog.ImageSelector {
        override fun onImageSelected(path: String?, index: Int, mediaType: String?) {
            if (!TextUtils.isEmpty(path)) {
                imageProfileLocalPath = path
                Log.e("TAG", "Post_path : " + imageProfileLocalPath)
                when (mediaType) {
                    "Image" -> {
                        // Each crop writes to a new cache file whose name carries the current time
                        // in milliseconds, so earlier crops are not overwritten.
                        val file = File(FacebookSdk.getCacheDir(), "CropImage" + (Date()).time + ".jpg")// Date + time
                        // The crop keeps the source image's aspect ratio, and the free-style crop
                        // frame is turned off below; scale and rotate gestures stay allowed.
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
                        // UCrop.start with an activity launches the crop screen for a result that
                        // is delivered to the host activity, not to this fragment.
                        uCrop.start(activity!!)
                    }
                    "Video" -> {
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
            if (current_page < last_page && asyncGetPosts != null) {
                if (asyncGetPosts!!.status == AsyncTask.Status.FINISHED) {
                    if (!swipeContainer!!.isRefreshing && !isLoading) {
                        if (Util.needLoadMore(postLayoutManager!!)) {
                            if (NetworkUtils.isNetworkAvailable(activity!!)) {
                                swipeContainer!!.isEnabled = false
                                callAsyncGetPosts()
                                addLoadMore()
                                isLoading = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in initializeComponent through LocalBroadcastManager and unregistered in
     * onDestroyView; on a new-notification broadcast it refreshes the badge.
     */
    private var newNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Constants.INTENT_FILTER_ACTION_NEW_NOTIFICATION) {
                updateNotificationBadge()
            }
        }
    }

    /**
     * Full refresh: shows the progress bar and shimmer, refetches categories (whose success branch
     * loads posts from page 1) and asks the celebrity strip to reload. In this file it runs after
     * a follow succeeds, after a subscription event and from the strip's follow callback.
     */
    override fun reloadData() {
        setProgressBarVisible(true)
        callCategoryFilterApi();
        requireView().findViewById<ShimmerLayout>(R.id.shimmer_layout_home).startShimmerAnimation()
        requireView().findViewById<ShimmerLayout>(R.id.shimmer_layout_home).visibility = View.VISIBLE
        // The posts reload once, from callCategoryFilterApi, filtered by the reloaded categories.
        celebListHorizontalFragment.loadCelebsData()
        setSubcriptionlableMessage()
    }

    /**
     * Order matters here. The lists and the loading row exist before any callback can reach
     * setData, the adapter is built over postCombineModels, and pull-to-refresh starts disabled so
     * that no refresh can begin until the first page has been applied.
     */
    override fun initializeComponent(view: View?) {

        downloadTracker = AkaApp.getInstance().downloadTracker

        postModels = ArrayList()
        advertiseModels = ArrayList()
        postCombineModels = ArrayList()
        loadMoreModel = HomePostAdvertisementModel()
        loadMoreModel!!.viewType = Constants.VIEW_TYPE_LOADING
        // This fragment listens to both follow callbacks of the strip; each one ends in a reload
        // of posts and celebrities.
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

        // The profile request stores the avatar, notification count and subscription flag in
        // preferences, then setUserProfilePic reads them back.
        if (NetworkUtils.isOnline(activity, true, true, true))
            callgetUserProfile()
        GlideFaceDetector.initialize(activity);

        userType = Preference.getInstance().get(Preference.PREFERENCE_USER_TYPE, WSConstants.WS_PARAM_FOLLWER);
        userId = Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0);

        // Local broadcasts stay inside this app's process; the matching unregister call is in
        // onDestroyView.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                newNotificationReceiver,
                IntentFilter(Constants.INTENT_FILTER_ACTION_NEW_NOTIFICATION)
        );

        // When the viewDowload preference is set, the badge starts hidden (count 0). Otherwise it
        // shows the tracker's download count, and a missing tracker counts as 0.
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

        // The filter row and its adapter are set up before callCategoryFilterApi, so the response
        // has an adapter to fill.
        setupFilterRecyclerView()
        callCategoryFilterApi()

        adapter = PostsAdapter(activity!!, postCombineModels!!, this, initGlide(), HomeFragment())
        postLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Stable ids let RecyclerView track rows across notify calls; this depends on PostsAdapter
        // returning an id for each item.
        adapter?.setHasStableIds(true)
        val itemDecorator = VerticalSpacingItemDecorator(10)
        requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts).addItemDecoration(itemDecorator)
        // Registers this fragment as the list's load-more listener, which leads to
        // onLoadMorePosts.
        requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts).setLoadMorePostsListner(this@HomeFragment)

        swipeContainer = view?.findViewById(R.id.scRefresh);
        swipeContainer!!.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light);
        // Pull-to-refresh restarts from page 1. Because isRefreshing is then true, setData clears
        // the old rows before adding the new page.
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData();
            }
        })
        // Enabled again at the end of setData, and disabled again whenever a load-more or reload
        // starts.
        swipeContainer!!.isEnabled = false
    }

    /**
     * The filter adapter starts empty, and callCategoryFilterApi adds the categories. Nested
     * scrolling is off so this horizontal row does not pass its scrolls to an enclosing scrolling
     * parent.
     */
    private fun setupFilterRecyclerView() {

        categoryFilterAdapter = CategoryFilterAdapter(ArrayList(), initGlide(), this)

        requireView().findViewById<RecyclerView>(R.id.rvCategoryFilter).apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = categoryFilterAdapter
        }

    }

    /**
     * Starts the next page when the last row is on screen. Example: 5 rows on screen, first
     * visible index 15 and itemCount 20 give 20 >= 20. It then loads only if current_page <
     * last_page, the previous task has finished, no refresh or load is running, and the network is
     * up.
     */
    override fun loadMoreData() {
        requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)
        if (!swipeContainer!!.isRefreshing) {
            Log.e(TAG, "homeNestedScrollView");
            if ((postLayoutManager!!.childCount
                            + postLayoutManager!!.findFirstVisibleItemPosition()) >= postLayoutManager!!.itemCount
                    && current_page < last_page) {
                if (asyncGetPosts != null) {
                    if (asyncGetPosts!!.status == AsyncTask.Status.FINISHED) {
                        if (!swipeContainer!!.isRefreshing && !isLoading) {
                            if (NetworkUtils.isNetworkAvailable(activity!!)) {
                                // Pull-to-refresh is blocked during the load, so a refresh cannot
                                // clear the list between the loading row being added and the page
                                // arriving.
                                swipeContainer!!.isEnabled = false
                                // The loading row goes in first. setData removes it before
                                // inserting the new rows, so the inserted range starts where the
                                // loading row stood.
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

    /**
     * Callback from rvPosts, registered in initializeComponent. Like loadMoreData, it requests a
     * page only when current_page < last_page, the earlier task has finished and nothing else is
     * loading.
     */
    override fun onLoadMorePosts() {
        if (!swipeContainer!!.isRefreshing) {
            Log.e(TAG, "homeNestedScrollView");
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

    /**
     * Returns a RequestManager bound to this fragment's lifecycle. Its default options give every
     * load a profile placeholder and a white error drawable, and it is passed to both the post and
     * category adapters.
     */
    @SuppressLint("CheckResult")
    private fun initGlide(): RequestManager {

        val options = RequestOptions()
                .placeholder(R.drawable.ic_placeholder_profile)
                .error(R.drawable.white_background)

        return Glide.with(this).setDefaultRequestOptions(options)
    }

    /**
     * Opens the picker with the home origin and the icon byte from the companion; the chosen file
     * comes back through profileImagePicker. If the fragment manager is null, the dialog is not
     * shown.
     */
    private fun launchImagePickerDialog(postTypeMedia: Byte) {
        val bundle = Bundle()
        val imagePickerDialog = ImagePickerDialog()
        bundle.putByte(Constants.FROM, Constants.FROM_HOME_FRAGMENT)
        bundle.putByte(Constants.FROM_MEDIA_ICON, postTypeMedia)
        imagePickerDialog.arguments = bundle
        imagePickerDialog.setImageSelector(profileImagePicker)
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            imagePickerDialog.show(fragmentManager, imagePickerDialog::class.simpleName)
        }
    }

    private fun launchMentionScreen(fileImage: String?) {
        Log.e("TAG", "Post_path : " + fileImage!!)

    }

    /**
     * Closes the FAB menu and pauses inline video while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)
        if (requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null)
            requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts).pausePlayer()
    }

    /**
     * EventBus throws if the same object registers twice, hence the check; onDestroyView
     * unregisters. Because onStop clears playperCurrentPosition, a resume at a saved position
     * happens only when a PlayerPosition event arrives after the stop and before this resume.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null && isVisible) {
            if (playperCurrentPosition == 0L)
                view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.resumePlayer()
            else
                view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.resumePlayerWithCurrentIndex(playperCurrentPosition)
        }
    }

    /**
     * To check the count and set count value accordingly ui update
     */
    private fun setDownloadCount(downloadCount: Int) {
        // Any count above zero is shown as a badge; zero or a negative count hides it.
        if (downloadCount > 0) {
            view?.findViewById<TextView>(R.id.tvDownloadCoun)?.apply {
                visibility = View.VISIBLE
            }
            view?.findViewById<TextView>(R.id.tvDownloadCoun)?.apply {
                text = "$downloadCount"
            }
        } else {
            view?.findViewById<TextView>(R.id.tvDownloadCoun)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Frees the face detector set up by GlideFaceDetector.initialize and the list's video player.
     */
    override fun onDestroy() {
        super.onDestroy()
        GlideFaceDetector.releaseDetector()
        if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null)
            view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.releasePlayer()
    }

    /**
     * Call Get Home Post Api
     */
    private fun loadData() {
        // Resets only the page to request. current_page keeps its value until the response
        // arrives, and setData clears the list when the server reports page 1.
        nextPage = 1
        setEmptyView(false)
        callAsyncGetPosts()
    }

    /**
     * Starts the post loading task unless one is still running
     */
    private fun callAsyncGetPosts() {

        // When offline, no task starts. The shimmer and spinners stop, and the empty view shows
        // only when page 1 was wanted and there is nothing to show.
        val mainActivity = activity as Activity?
        if (NetworkUtils.isOnline(mainActivity, true, true, true)) {
            var status: AsyncTask.Status? = null
            if (asyncGetPosts != null) {
                status = asyncGetPosts!!.status
            }

            // A pending or running task makes this call do nothing, so two pages are never fetched
            // at once. Example: a pull-to-refresh during a load-more starts no second task.
            if (asyncGetPosts == null || status === AsyncTask.Status.FINISHED) {
                asyncGetPosts = AsyncGetPosts()
                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of
                // queueing it behind them on the default serial executor.
                asyncGetPosts?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            view?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.stopShimmerAnimation()
            view?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.visibility = GONE
            if (postCombineModels != null) {
                if (postCombineModels?.size == 0) {
                    setEmptyView(nextPage == 1)
                }
            } else {
                setEmptyView(nextPage == 1)
            }

            setProgressBarVisible(false)
            if (swipeContainer != null && swipeContainer!!.isRefreshing) {

                swipeContainer!!.isRefreshing = false
            }

        }
    }

    //Call Category Api to display filter cateogories
    private fun callCategoryFilterApi() {

        // Posts are requested only from the success branch. After an error status, an HTTP error
        // or a network failure, this call does not load the feed.
        val mainActivity = activity as Activity?
        if (NetworkUtils.isOnline(mainActivity, true, true, true)) {
            val call = WSUtils.client?.interestList(userId.toString())
            call?.enqueue(object : Callback<InterestListResponse?> {
                override fun onResponse(
                    call: Call<InterestListResponse?>,
                    response: Response<InterestListResponse?>
                ) {
                    if (response.isSuccessful) {
                        val status = response.body()?.settings?.status
                        val message = response.body()?.settings?.message
                        val data = response.body()?.data
                        if (status != null && status == WSConstants.WS_STATUS_SUCCESS) {
                            // Categories are added to the filter adapter before loadData, so
                            // AsyncGetPosts can read the selected category when it builds the
                            // request.
                            categoryFilterAdapter?.addAll(data)
                            loadData()
                        } else {
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                message
                            )
                        }

                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        // A LOGOUT_RESPONSE_CODE reply shows the server's HTTP message and then
                        // ends the session through logout.
                        AlertManager.showSnackBar(
                            activity as Activity?,
                            view,
                            true,
                            response.message()
                        )
                        logout()

                    } else {
                        // Any other HTTP error hides the filter row; onPostExecute of
                        // AsyncGetPosts makes it visible again.
                        requireView().findViewById<RecyclerView>(R.id.rvCategoryFilter)?.visibility = GONE
                    }
                }

                override fun onFailure(call: Call<InterestListResponse?>, t: Throwable) {
                    // The snackbar is shown only while the host activity exists and is not
                    // finishing, and while the fragment is visible.
                    if (activity != null && activity?.isFinishing != null) {
                        if (activity != null && !activity?.isFinishing!! && isVisible) {
                            dismissProgressDialog()
                            AlertManager.showSnackBar(
                                activity as Activity?,
                                view,
                                true,
                                getString(R.string.alert_some_error)
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Takes out the loading row if it is present and notifies its removal at its old index.
     * Example: 11 rows with the loader at index 10; after removal the size is 10, so
     * notifyItemRemoved(10) is sent.
     */
    private fun removeLoadMore() {
        if (postCombineModels != null) {
            if (!postCombineModels!!.contains(loadMoreModel)) {
                return
            }
            postCombineModels!!.remove(loadMoreModel)
            adapter!!.notifyItemRemoved(postCombineModels!!.size)
        }
    }

    /**
     * Appends the loading row once; a second call while it is present returns at once.
     */
    private fun addLoadMore() {
        if (postCombineModels != null) {
            if (postCombineModels!!.contains(loadMoreModel)) {
                return
            }
            postCombineModels!!.add(loadMoreModel!!)
            // The insert notification is posted to a later main-thread message instead of running
            // inside the caller, which may be a scroll callback where RecyclerView rejects adapter
            // changes.
            Handler().post(Runnable {
                adapter!!.notifyItemInserted(postCombineModels!!.size)
            })
        }
    }

    /**
     * Shows settings.message from a failed posts response. A missing body, invalid JSON or a
     * missing settings object throws inside the try, and the exception's message is shown instead.
     */
    fun handlePostErrorBody(response: Response<HomePostResponse>, activity: Activity, view: View) {
        try {
            val jObjError =
                JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                jObjError.optJSONObject("settings").optString("message")
            )

            Log.e(TAG, jObjError.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(
                activity,
                view,
                true,
                e.message
            )
        }
    }

    /**
     * Applies one page on the main thread. Example of the notify choice: with 10 posts shown and a
     * 7-item page, size is 10 once the loading row is removed, so notifyItemRangeInserted(10, 7)
     * is sent. On a refresh or page 1, size becomes 0 and notifyDataSetChanged is used.
     */
    private fun setData(
        tempCombineList: List<HomePostAdvertisementModel>,
        nextPage: Int,
        status: Int
    ) {
        // Once the fragment is detached, the page is dropped and no state changes, isLoading
        // included.
        if (isAdded) {
            isLoading = false
            setProgressBarVisible(false)
            removeLoadMore()
            // A pull-to-refresh or a follow-driven reload replaces the list: scroll to the top,
            // stop the spinner, clear the rows.
            if (swipeContainer != null && swipeContainer!!.isRefreshing || isFromReload) {
                view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.scrollToPosition(0)
                swipeContainer?.isRefreshing = false
                if (postCombineModels != null) {
                    postCombineModels!!.clear()
                }
                isFromReload = false
            }

            swipeContainer!!.isEnabled = true

            // size is the row count before this page is added, so it marks where the new rows
            // start.
            var size = postCombineModels!!.size
            if (status == WSConstants.WS_STATUS_SUCCESS) {
                if (!tempCombineList.isEmpty()) {
                    // A first page from the server always replaces the list, even when no refresh
                    // flag was set, for example after a category tap calls loadData.
                    if (current_page == 1) {
                        postCombineModels?.clear()
                        size = 0
                    }

                    postCombineModels!!.addAll(tempCombineList)
                    // The field takes the value the task computed for the next request.
                    this.nextPage = nextPage

                    // Both branches hand the player a new ArrayList copy of the rows. Later edits
                    // to postCombineModels, such as a deleted post, reach the player only at the
                    // next setData.
                    if (postCombineModels != null && postCombineModels!!.size == 11) {
                        view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.setMediaObjects(
                            postCombineModels?.toCollection(
                                ArrayList()
                            ), true
                        )
                    } else {
                        view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.setMediaObjects(
                            postCombineModels?.toCollection(
                                ArrayList()
                            ), false
                        )
                    }
                    (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
                        ?.getItemAnimator() as SimpleItemAnimator).supportsChangeAnimations = false
                    // Change animations are off so notifyItemChanged rebinds a row without a
                    // cross-fade. The layout manager is attached here, and the adapter is set only
                    // when rvPosts has none, so later pages reuse it.
                    view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.layoutManager =
                        postLayoutManager
                    if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.getAdapter() == null) {
                        view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.adapter = adapter
                    }
                }
            }

            // A non-empty page appended to existing rows gets a range insert; every other case,
            // including failed or empty pages, rebinds the whole list.
            if (size > 0 && tempCombineList != null && tempCombineList.size > 0) {
                adapter!!.notifyItemRangeInserted(size, tempCombineList.size)
            } else {
                adapter!!.notifyDataSetChanged()
            }

            /**
             * To Hide the shimmer view in case of data arrived
             */
            requireView()?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.stopShimmerAnimation()
            // The shimmer is hidden after every completed load, whether or not it succeeded.
            requireView()?.findViewById<ShimmerLayout>(R.id.shimmer_layout_home)?.visibility = GONE

            // With rows present, the no-post text is hidden. With none, the no-post message is
            // shown while the generic empty view stays off.
            if (postCombineModels != null && postCombineModels?.size != 0) {
                setEmptyView(false)
                requireView()?.findViewById<AppCompatTextView>(R.id.tvNoPost)?.visibility = GONE
            } else {
                setEmptyView(false)
                requireView()?.findViewById<AppCompatTextView>(R.id.tvNoPost)?.text = getString(R.string.alert_no_post_found)
                requireView()?.findViewById<AppCompatTextView>(R.id.tvNoPost)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Taps that arrive within MAX_CLICK_INTERVAL of the last accepted tap are dropped. Accepted
     * taps pause inline video and close the FAB menu before acting.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        if (view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts) != null) {
            view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.pausePlayer()
        }
        view?.findViewById<FloatingActionMenu>(R.id.floating_btn_layout)?.close(true)
        when (v!!.id) {
            // Setting isRefreshing first makes setData treat the fetched page as a replacement and
            // clear the old rows.
            R.id.ivLogo, R.id.categoryFilterLayout -> {
                swipeContainer?.isRefreshing = true
                loadData()
            }
            R.id.ivUserProfilePic ->
                 launchProfileSettings()


            // MyDownloadFragment gets this fragment as its count listener, so updateCount is
            // called back from it.
            R.id.ibDownloa -> {
                val myDownloadFragment = MyDownloadFragment()
                myDownloadFragment.setUpdateDownloadCount(this)
                addFragment(R.id.containerHome, this, myDownloadFragment, true, false)
            }
            R.id.ibSearch -> {
                val searchFragment = SerachFragment()
                searchFragment.setOnFollowHorizontalCelebsListnerSerach(this@HomeFragment)
                addFragment(R.id.containerHome, this@HomeFragment, searchFragment, true, false)
            }
            // Scrolls to the top only when there is more than one row.
            R.id.fabHomeScrollUpWard, R.id.rlToHome -> {
                if ((adapter?.getItemCount() ?: 0) > 1) {
                    view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
                        ?.smoothScrollToPosition(0)
                }
            }
            R.id.ibNotification -> {
                addFragment(R.id.containerHome, this, NotificationsFragment(), true, false)
            }
            // Passing user id 0 and position 0 means that, once the subscription is taken,
            // onSubscriptionTaken goes to its label branch instead of following anyone.
            R.id.tvUnsubscribeUser -> {

                if (CheckForSubscriptionUtil.isSubscribedUser(
                        activity!!,
                        this,
                        false,
                        this,
                        0,
                        0
                    )
                ) {
                    Log.e(TAG, "if tvUnsubscribeUser")
                    view?.findViewById<TextView>(R.id.tvUnsubscribeUser)?.visibility = View.GONE
                }
            }
        }
    }

    override fun updateCount() {
        if (downloadTracker?.getDownloads()?.size != null) {
            if (downloadTracker?.getDownloads()?.size!! > 0) {
                setDownloadCount(downloadTracker?.getDownloads()?.size!! - 1)
            }
        }
    }

    /**
     * Like toggle from a row: builds the request for the post or advertisement id, with like set
     * to 1 or 0 from isLike, and sends it when online. Row counts do not change here; a successful
     * reply only sets the preference flag that makes onHiddenChanged refresh the feed later.
     */
    override fun onItemClick(position: Int, view: View, isAdvertisement: Boolean, isLike: Boolean) {
        if (view.id == R.id.tbLike) {
            likeUnlikeReqModel = LikeUnlikeReqModel()

            if (isAdvertisement) {
                likeUnlikeReqModel!!.post_id = postCombineModels!![position].advertiseData!!.id
                likeUnlikeReqModel!!.type = WSConstants.WS_PARAM_HOME_ADVERTISE

                if (!isLike) {
                    likeUnlikeReqModel!!.like = 0
                } else {
                    likeUnlikeReqModel!!.like = 1
                }

            } else {
                likeUnlikeReqModel!!.post_id = postCombineModels!![position].postData!!.id
                likeUnlikeReqModel!!.type = WSConstants.WS_PARAM_HOME_POST

                if (!isLike) {
                    likeUnlikeReqModel!!.like = 0
                } else {
                    likeUnlikeReqModel!!.like = 1
                }
            }

            if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
                callLikeUnLikePost(likeUnlikeReqModel!!)
            }

        }
    }

    /**
     * Dispatches the row's other clicks by view id; each one first pauses inline video and closes
     * the FAB menu. A fresh likeUnlikeReqModel is built every time, and only the open-media branch
     * sends it.
     */
    @SuppressLint("LogNotTimber")
    override fun onItemClick(position: Int, view: View, isAdvertisement: Boolean) {

        if(requireView().findViewById<VideoPlayerRecyclerView?>(R.id.rvPosts) != null) {
            requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)?.pausePlayer()
        }
        requireView().findViewById<FloatingActionMenu>(R.id.floating_btn_layout).close(true)

        likeUnlikeReqModel = LikeUnlikeReqModel()
        when (view.id) {

            // Advertisements choose the full-screen screen from their own post_type, while posts
            // go through launchPostAccordingType. Any other post_type opens nothing, though the
            // like is still sent.
            R.id.flPost, R.id.video_conainer, R.id.rlPost -> {
                // Open the post's image or video full screen
                if (isAdvertisement) {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].advertiseData!!.id
                    likeUnlikeReqModel?.type = WSConstants.WS_PARAM_HOME_ADVERTISE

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
                    likeUnlikeReqModel!!.type = WSConstants.WS_PARAM_HOME_POST

                    val post_type = postCombineModels!![position].postData!!.post_type
                    if (userId == postCombineModels!![position].postData!!.user_id) {
                        launchPostAccordingType(post_type, position)
                    } else {
                        launchPostAccordingType(post_type, position)
                    }
                }

                // Opening a post also sends a like for it.
                if (NetworkUtils.isOnline(activity as Activity?, true, true, true)) {
                    likeUnlikeReqModel?.like = 1
                    callLikeUnLikePost(likeUnlikeReqModel!!)
                }
            }

            // The row position is handed to CommentsFragment, so its count and like callbacks can
            // update that same row.
            R.id.ibPostComment, R.id.tvCommentCount, R.id.tvViewMore -> {
                // Open the comments of the post
                if (isAdvertisement) {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].advertiseData!!.id
                    likeUnlikeReqModel?.type = WSConstants.WS_PARAM_HOME_ADVERTISE

                    launchComments(postCombineModels!![position].advertiseData!!.id, position, this, WSConstants.WS_PARAM_HOME_ADVERTISE)

                } else {

                    likeUnlikeReqModel?.post_id = postCombineModels!![position].postData!!.id
                    likeUnlikeReqModel!!.type = WSConstants.WS_PARAM_HOME_POST

                    launchComments(postCombineModels!![position].postData!!.id, position, this, WSConstants.WS_PARAM_HOME_POST)
                }
            }

            R.id.ibShare -> {
                shareDeepLink(isAdvertisement, position)
            }

            R.id.ibMenuDots -> {
                openBottomsheetDialog(position)
            }

            R.id.ivProfilPic -> {
                if (!isAdvertisement) {
                    if (postCombineModels!![position].postData!!.user_id.equals(Preference.getInstance().get(Preference.PREFERENCE_USER_ID, ""))) {
                        launchProfileSettings()
                    } else {
                        // Another user's profile opens CelebsProfileFragment, with the poster's id
                        // passed as a string under POST_USER_ID.
                        val fragment = CelebsProfileFragment()
                        val bundle = Bundle()
                        bundle.putString(Constants.POST_USER_ID, postCombineModels!![position].postData!!.user_id.toString())
                        fragment.arguments = bundle
                        addFragment(R.id.containerHome, this, fragment, true, false)
                    }
                }

            }

            R.id.tvFollowStatus -> {

                // The follow request is sent only when isSubscribedUser returns true. This
                // fragment is also passed as the OnSubscriptionTaken listener, together with the
                // poster's id and the row position.
                if (CheckForSubscriptionUtil.isSubscribedUser(activity!!, this@HomeFragment, postCombineModels!![position].postData!!.user.is_following, this, position, postCombineModels!![position].postData!!.user_id)) {
                    Log.e(TAG, "Do follow in HomeFragment")

                    followUnfollowReqModel = FollowUnfollowReqModel()
                    followUnfollowReqModel!!.following_id = postCombineModels!![position].postData!!.user_id

                    // Status 0 asks to unfollow a user who is already followed; otherwise the
                    // status sent is 1, a follow.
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
     * Image posts open FullScreenImageActivity and video posts open PlayVideoActivity; other types
     * open nothing.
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

    /**
     * Share and copy build the same fields: id, description, type, and a preview image that is
     * img_url for images, video_prev_img_url for videos, and empty for other types.
     */
    private fun shareDeepLink(isAdvertisement: Boolean, position: Int) {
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
            postAdvertiseType = WSConstants.WS_PARAM_HOME_ADVERTISE
        } else {
            postId = postCombineModels!![position].postData!!.id.toString()
            postDescription = postCombineModels!![position].postData!!.description
            postImageUrl = when (postCombineModels!![position].postData!!.post_type) {
                "Image" -> postCombineModels!![position].postData!!.img_url
                "Video" -> postCombineModels!![position].postData!!.video_prev_img_url
                else -> ""
            }
            postAdvertiseType = WSConstants.WS_PARAM_HOME_POST
        }
        makePostDeepLink(
            Constants.SHARE_DEEPLINK,
            postDescription,
            postImageUrl,
            postId,
            postAdvertiseType
        )
    }

    /**
     * Builds the same fields as shareDeepLink; only the action constant differs, which makes
     * makePostDeepLink copy the link instead of sharing it.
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
            postAdvertiseType = WSConstants.WS_PARAM_HOME_ADVERTISE
        } else {
            postId = postCombineModels!![position].postData!!.id.toString()
            postDescription = postCombineModels!![position].postData!!.description
            postImageUrl = when (postCombineModels!![position].postData!!.post_type) {
                "Image" -> postCombineModels!![position].postData!!.img_url
                "Video" -> postCombineModels!![position].postData!!.video_prev_img_url
                else -> ""
            }
            postAdvertiseType = WSConstants.WS_PARAM_HOME_POST
        }
        makePostDeepLink(
            Constants.COPY_DEEPLINK,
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
        // The link carries the post id, the post-or-advertisement type and the navigation target
        // as control parameters. A null short URL, or an action other than copy or share, ends in
        // an error toast, and any exception is only printed.
        try {
            val buo: BranchUniversalObject = BranchUniversalObject()
                .setCanonicalIdentifier("Content")
                .setTitle(getString(R.string.aka_app))
                .setContentDescription(postDescription)
                .setContentImageUrl(postImageUrl)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)


            val lp: LinkProperties = LinkProperties()
                .setFeature("Sharing")
                .addControlParameter(Constants.DEEP_LINK_POST_ID, postId)
                .addControlParameter(Constants.BUNDLE_HOME_POST_OR_ADVERTISEMENT, postAdvertiseType)
                .addControlParameter(Constants.DEEP_LINK_NAV_TO, Constants.DEEP_LINK_NAVIGATE_SCREEN_TYPE)

            val shortUrl = buo.getShortUrl(activity!!, lp)
            if (shortUrl != null && action.equals(Constants.COPY_DEEPLINK)) {
                Log.e("copyDeepLinkshortUrl", shortUrl)
                Util.setClipboard(activity, shortUrl)
            } else if (shortUrl != null && action.equals(Constants.SHARE_DEEPLINK)) {
                Log.e("SHARE_DEEPLINKshortUrl", shortUrl)
                Util.shareItem(activity, shortUrl, Constants.SHARE_POST_LINK_CHOOSER)
            } else {
                Toast.makeText(activity!!, getString(R.string.alert_some_error), Toast.LENGTH_SHORT)
                    .show()
            }

        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    /**
     * The profile screen reports avatar edits through onProfileAvtarEdit and follow changes
     * through onFollowUnFollow, both handled by this fragment.
     */
    private fun launchProfileSettings() {
        val profileSettingFragment = ProfileSettingFragment()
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

    /**
     * Builds a new action sheet for the row. Advertisements show only report, while posts show
     * commenting and delete to their owner and report to everyone else. Download rows are set only
     * for videos; for other types they keep the layout's own visibility.
     */
    private fun openBottomsheetDialog(position: Int)
    {
        sheetView = View.inflate(activity ,R.layout.dialog_home_action ,null)

        val isAdvertisement = postCombineModels!![position].is_advertisement
        if(isAdvertisement == true)
        {
            postCombineModels!![position].advertiseData!!.comment_enable

            sheetView.findViewById<LinearLayout>(R.id.llTurnOffCommenting).visibility = View.GONE
            sheetView.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.GONE
            sheetView.findViewById<LinearLayout>(R.id.llReportFeed).visibility = View.VISIBLE

            if(postCombineModels!![position].advertiseData!!.post_type == "Video")
            {
                manageDownloadVisibility(position, isAdvertisement)
            }

        }
        else if(isAdvertisement == false)
        {
            val commentEnable = postCombineModels!![position].postData!!.comment_enable

            if(userId == null || userId != postCombineModels!![position].postData!!.user_id)
            {
                sheetView.findViewById<LinearLayout>(R.id.llTurnOffCommenting).visibility = View.GONE
                sheetView.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.GONE
                sheetView.findViewById<LinearLayout>(R.id.llReportFeed).visibility = View.VISIBLE
            }
            else
            {
                sheetView.findViewById<LinearLayout>(R.id.llTurnOffCommenting).visibility = View.VISIBLE
                sheetView.findViewById<LinearLayout>(R.id.llDeletePost).visibility = View.VISIBLE
                sheetView.findViewById<LinearLayout>(R.id.llReportFeed).visibility = View.GONE
                // The label set here is what the click below passes on, and
                // performTurnOnOffcommentingPost compares it with the same two strings. So
                // commentEnable 1 leads to a turn-off request and any other value to a turn-on
                // request.
                if(commentEnable == 1)
                {
                    sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).setText(getString(R.string.turn_off_commenting))
                }
                else
                {
                    sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).setText(getString(R.string.turn_on_commenting))
                }
            }

            if(postCombineModels!![position].postData!!.post_type == "Video")
            {
                manageDownloadVisibility(position, isAdvertisement)
            }
        }

        // A new dialog replaces the field each time; cancelDialog closes whichever dialog the
        // field holds.
        dialog = BottomSheetDialog(activity!!)
        dialog!!.setContentView(sheetView)
        dialog!!.show()

        // Each option closes the sheet first, then acts on the row position captured when the
        // sheet opened.
        sheetView.findViewById<TextView>(R.id.tvCpoyLink).setOnClickListener {
            cancelDialog()
            copyDeepLink(isAdvertisement, position)
        }

        sheetView.findViewById<TextView>(R.id.tvReportFeed).setOnClickListener {
            cancelDialog()
            openReportBottomsheetDialog(position)
        }

        sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).setOnClickListener {
            cancelDialog()
            performTurnOnOffcommentingPost(sheetView.findViewById<TextView>(R.id.tvTurnOffCommenting).text.toString() ,position)
        }

        sheetView.findViewById<TextView>(R.id.tvDeletePost).setOnClickListener {
            cancelDialog()
            performDeletePost(position)
        }

        sheetView.findViewById<TextView>(R.id.tvDownload).setOnClickListener {
            cancelDialog()
            downloadVideo(isAdvertisement, position)
        }

        sheetView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            cancelDialog()
        }

        // Removes the download and its row, whatever the state it has reached.
        sheetView.findViewById<TextView>(R.id.tvCancelDownload).setOnClickListener(BottomsheetOptionClickListener(this, isAdvertisement, position))
    }

    /**
     * Sets the download rows from the tracker's state for the row's video URL. Example: not
     * downloaded and not in progress shows Download and hides Cancel; in progress hides Download
     * and shows Cancel; already downloaded hides both.
     */
    private fun manageDownloadVisibility(position: Int, isAdvertisement :Boolean)
    {
        sheetView.findViewById<LinearLayout>(R.id.llDownload).visibility = if(!downloadTracker?.isDownloaded(Uri.parse(if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url))!!) View.VISIBLE else View.GONE
        if(downloadTracker?.isDownloadedStateDownloading(Uri.parse(if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url))!!)
        {
            sheetView.findViewById<LinearLayout>(R.id.llCancelDownload).visibility = View.VISIBLE
            sheetView.findViewById<LinearLayout>(R.id.llDownload).visibility = View.GONE
        }
        else
        {
            sheetView.findViewById<LinearLayout>(R.id.llCancelDownload).visibility = View.GONE
        }
    }

    /**
     * Toggles the tracker's download for the row's video, naming it by its description and
     * treating it as mp4. It then records a DownloadVideo row with the user id, URL, description
     * and thumbnail.
     */
    private fun downloadVideo(isAdvertisement :Boolean, position: Int)
    {
        val video_url = if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url
        if(downloadTracker != null)
        {
            downloadTracker!!.toggleDownload(fragmentManager, if (isAdvertisement) postCombineModels!![position].advertiseData!!.description else postCombineModels!![position].postData!!.description, Uri.parse(video_url), "mp4", DefaultRenderersFactory(activity!!))
        }

        var downloadVideoModel = DownloadVideo()
        downloadVideoModel.usetID = (Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0))
        downloadVideoModel.videoUrl = if (isAdvertisement) postCombineModels!![position].advertiseData!!.img_url else postCombineModels!![position].postData!!.img_url
        downloadVideoModel.description = if (isAdvertisement) postCombineModels!![position].advertiseData!!.description else postCombineModels!![position].postData!!.description
        downloadVideoModel.videoThumb = if (isAdvertisement) postCombineModels!![position].advertiseData!!.video_prev_img_url else postCombineModels!![position].postData!!.video_prev_img_url
        // The insert runs on the AsyncTask serial background executor, so the database write does
        // not block the main thread.
        AsyncTask.execute {
            downloadVideoDao?.insertDownloadVideoData(downloadVideoModel) }
    }

    /**
     * Each reason row sends its own visible text as the report reason, and every tap first closes
     * both sheets through cancelDialog.
     */
    @SuppressLint("InflateParams")
    private fun openReportBottomsheetDialog(position: Int) {
        val reportSheetView = activity!!.layoutInflater.inflate(R.layout.dialog_report_action, null)
        reportDialog = BottomSheetDialog(activity!!)
        reportDialog!!.setContentView(reportSheetView)
        reportDialog!!.show()
        reportSheetView.findViewById<TextView>(R.id.tvReport1).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport1)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReport2).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport2)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReport3).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport3)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReport4).setOnClickListener {
            cancelDialog()
            val reportText = reportSheetView.findViewById<TextView>(R.id.tvReport4)
            performReportPost(reportText.text.toString(), position)
        }
        reportSheetView.findViewById<TextView>(R.id.tvReportCancel).setOnClickListener {
            cancelDialog()
        }

    }

    /**
     * Cancels the action sheet and the report sheet if they are showing; a sheet that was never
     * created or is already closed is left alone.
     */
    internal fun cancelDialog() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.cancel()
            }
        }
        if (reportDialog != null) {
            if (reportDialog!!.isShowing) {
                reportDialog!!.cancel()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v("Home- permisson", "onRequestPermissionsResult")

    }

    /**
     * Fire-and-forget like request; the rows are not refreshed from the reply. Success sets
     * KEY_IS_LIKE_OR_COMMENT, so onHiddenChanged refreshes the feed when the fragment is shown
     * again.
     */
    private fun callLikeUnLikePost(likeUnlikeReqModel: LikeUnlikeReqModel) {
        WSUtils.getPostClient()!!.likeUnlikePost(WSUtils.headers, likeUnlikeReqModel)
            .enqueue(object : Callback<LikeUnlikeResponse> {
                override fun onResponse(
                    call: Call<LikeUnlikeResponse>,
                    response: Response<LikeUnlikeResponse>
                ) {
                    // Callbacks can arrive after the fragment is detached; returning first keeps
                    // them from touching views or resources.
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val data = response.body()!!

                        val status = data.settings.status
                        val message = data.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            Preference.getInstance().save(Preference.KEY_IS_LIKE_OR_COMMENT, true)

                        } else {
                            AlertManager.showSnackBar(activity, view, true, message)

                        }

                    } else {
                        if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                            AlertManager.showSnackBar(activity, view, true, response.message())
                            logout()
                        } else {
                            handleLikeUnlikeErrorBody(response, activity!!, view!!)
                        }
                    }
                }

                override fun onFailure(call: Call<LikeUnlikeResponse>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
                }
            })
    }

    /**
     * Parses like replies the same way handlePostErrorBody parses post replies: settings.message
     * from the error body, or the exception's message if reading or parsing fails. optJSONObject
     * returns null for a missing settings key, and the call on that null throws into the catch.
     */
    fun handleLikeUnlikeErrorBody(response: Response<LikeUnlikeResponse>, activity: Activity, view: View) {
        try {
            val errorBody = JSONObject(response.errorBody()!!.string())
            AlertManager.showSnackBar(activity, view, true, errorBody.optJSONObject("settings").optString("message"))
            Log.e(TAG, errorBody.optJSONObject("settings").optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * On success, flips is_following on the row at position and redraws it, then reloadData
     * refetches categories, posts and celebrities. position is an index into postCombineModels, so
     * it must still point at the same row when the reply arrives.
     */
    private fun callFollowUnfollowCelebs(followUnfollowReqModel: FollowUnfollowReqModel, position: Int) {
        WSUtils.client!!.follwUnfollowCelebs(WSUtils.headers, followUnfollowReqModel).enqueue(object : Callback<SuccessModel> {
            override fun onResponse(call: Call<SuccessModel>, response: Response<SuccessModel>) {
                if (!isAdded) return
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val data = response.body()!!

                    val status = data.settings.status
                    val message = data.settings.message
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        postCombineModels!![position].postData!!.user.is_following = !postCombineModels!![position].postData!!.user.is_following
                        adapter!!.notifyItemChanged(position)
                        reloadData()
                    } else {
                        AlertManager.showSnackBar(activity, view, true, message)
                    }
                } else {
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(activity, view, true, response.message())
                        logout()
                    } else {
                        handleErrorBody(response, activity!!, view!!)
                    }
                }
            }

            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) return
                dismissProgressDialog()
                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Called by ProfileSettingFragment when the avatar changes; loads the new thumbnail into the
     * header image.
     */
    override fun onProfileAvtarEdit(thumbAvatar: String?) {
        ImageLoader.loadCenterCropImage(activity, view!!.findViewById<CircleImageView>(R.id.ivUserProfilePic), thumbAvatar, R.drawable.ic_placeholder_profile)
    }

    /**
     * A follow from the horizontal strip or from search reloads everything through reloadData.
     */
    override fun onFollowHorizontalCelebs() {
        Log.e(TAG,"onFollowHorizontalCelebs")
        reloadData()
    }

    /**
     * Opens comments for the id with its type. The listener and position go to CommentsFragment,
     * which reports count and like changes back for that row.
     */
    fun launchComments(postId: Int, position: Int, listener: CommentsFragment.OnCommentListener?, homePostAdvertiseType: String) {
        val bundle = Bundle()
        bundle.putInt(Constants.BUNDLE_ID, postId)
        bundle.putString(Constants.BUNDLE_HOME_POST_OR_ADVERTISEMENT, homePostAdvertiseType)
        val commentsFragment = CommentsFragment()
        commentsFragment.arguments = bundle
        commentsFragment.setOnCommentListener(listener, position)
        addFragment(R.id.containerHome, this, commentsFragment, true, false)
    }

    /**
     * getOrNull means a position outside the list, for example after the list was refreshed,
     * changes no data; the row notification is still sent.
     */
    override fun onCommentCountUpdate(postPosition: Int, newCount: Int) {
        Log.e(TAG,"onCommentCountUpdate")
        if (!postCombineModels.isNullOrEmpty()) {
            if(postCombineModels?.getOrNull(postPosition)?.is_advertisement == true){
                postCombineModels?.getOrNull(postPosition)?.advertiseData?.total_comments = newCount
            }else{
                postCombineModels?.getOrNull(postPosition)?.postData?.total_comments = newCount
            }
            adapter?.notifyItemChanged(postPosition)
        }
    }

    /**
     * Stores the like count and like state reported back for the row; an out-of-range position
     * behaves as in onCommentCountUpdate.
     */
    override fun onLikeStatusUpdate(postPosition: Int, newLikeCount: Int, isLike: Boolean) {
        Log.e(TAG,"onLikeStatusUpdate")
        if (!postCombineModels.isNullOrEmpty()) {
            if(postCombineModels?.getOrNull(postPosition)?.is_advertisement == true){
                postCombineModels?.getOrNull(postPosition)?.advertiseData?.total_likes = newLikeCount
                postCombineModels?.getOrNull(postPosition)?.advertiseData?.is_like = isLike
            }else{
                postCombineModels?.getOrNull(postPosition)?.postData?.total_likes = newLikeCount
                postCombineModels?.getOrNull(postPosition)?.postData?.is_like = isLike
            }
            adapter?.notifyItemChanged(postPosition)
        }
    }

    override fun onFollowUnFollow() {
        Log.e(TAG, "onFollowUnFollow vertical")
        refreshCeleblistAndHomePostAgain()
    }

    /**
     * isFromReload makes the next setData clear the list and scroll to the top, and
     * pull-to-refresh stays off until then. Posts restart at page 1 and the celebrity strip
     * reloads.
     */
    private fun refreshCeleblistAndHomePostAgain() {
        isFromReload = true
        swipeContainer!!.isEnabled = false
        loadData()
        celebListHorizontalFragment.loadCelebsData()
        setSubcriptionlableMessage()
    }

    /**
     * When shown again, a subscription event triggers a full reload and otherwise the video
     * resumes; then the avatar is refreshed and at most one pending flag is acted on. Follow wins
     * over like-or-comment: if both are set, only the follow flag is cleared, so the other acts on
     * the next show. When hidden, video pauses.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (isSubscribeEvent) {
                reloadData()
            } else {
                val rvPosts = requireView().findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
                rvPosts?.resumePlayer()
            }
            setUserProfilePic()
            if (Preference.getInstance().isFollowClicked) {
                refreshCeleblistAndHomePostAgain()
                Preference.getInstance().save(Preference.KEY_IS_FOLLOW_CLICKED, false)
            } else if (Preference.getInstance().isLikedOrCommneted) {
                Log.e(TAG, "isLikeClicked")
                refreshCeleblistAndHomePostAgain()
                Preference.getInstance().save(Preference.KEY_IS_LIKE_OR_COMMENT, false)
            }
        } else {
            val rvPosts = view?.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
            rvPosts?.pausePlayer()
        }
        Log.e("onHiddenChanged ", ": $hidden")
    }

    /**
     * Reads the avatar thumbnail that callgetUserProfile saved, loads it, and refreshes the
     * notification badge.
     */
    private fun setUserProfilePic() {
        userProfileImage = Preference.getInstance().get(Preference.PREFERENCE_USER_THUMB_PHOTO, "")
        setSubcriptionlableMessage()
        ImageLoader.loadCenterCropImage(
            activity, requireView().findViewById<CircleImageView>(R.id.ivUserProfilePic),
            userProfileImage, R.drawable.ic_placeholder_profile
        )

        updateNotificationBadge()
    }

    private fun setSubcriptionlableMessage() {
        val isSubscribe = Preference.getInstance().isSubscribedUser()
        if (isSubscribe) {
            // if subscribed user
            requireView().findViewById<TextView>(R.id.tvUnsubscribeUser)?.visibility = View.GONE
        } else {
            // if not subscribed user
            if (!isSubscribe) {
                requireView().findViewById<TextView>(R.id.tvUnsubscribeUser)?.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the report request and asks for confirmation, with a message suited to posts or to
     * advertisements. The request goes out only if the user confirms and the device is online.
     */
    fun performReportPost(reason: String, position: Int) {
        reportPostReqModel = ReportPostReqModel()
        reportPostReqModel!!.reason = reason
        var confirmationMessage = ""
        val isAdvertisement = postCombineModels!![position].is_advertisement
        if (isAdvertisement) {
            confirmationMessage = getString(R.string.alert_are_you_sure_want_to_report_advertisement)
            reportPostReqModel!!.post_id = postCombineModels!![position].advertiseData!!.id
            reportPostReqModel!!.type = WSConstants.WS_PARAM_HOME_ADVERTISE
        } else if (!isAdvertisement) {
            confirmationMessage = getString(R.string.alert_are_you_sure_want_to_report_post)
            reportPostReqModel!!.post_id = postCombineModels!![position].postData!!.id
            reportPostReqModel!!.type = WSConstants.WS_PARAM_HOME_POST
        }
        AlertManager.displayActionAlert(activity,
            confirmationMessage,
            getString(R.string.report),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { _, _ ->
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    Log.e(TAG, reportPostReqModel!!.post_id.toString())
                    Log.e(TAG, reportPostReqModel!!.reason)
                    Log.e(TAG, reportPostReqModel!!.type)
                    callReportPost(reportPostReqModel!!)
                }
            })
    }

    /**
     * Calls the API to report a post or advertisement.
     */
    private fun callReportPost(reportPostReqModel: ReportPostReqModel) {
        // Success messages use the non-error snackbar (false); error statuses, HTTP errors and
        // failures use true, as elsewhere in this class.
        WSUtils.getPostClient()!!.reportPost(WSUtils.headers, reportPostReqModel)
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            AlertManager.showSnackBar(
                                activity,
                                view, false, message
                            )
                        } else {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, message
                            )
                        }
                    } else {
                        if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, response.message()
                            )
                            logout()
                        } else {
                            handleErrorBody(response, activity!!, view!!)
                        }

                    }
                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_some_error)
                    )

                }
            })
    }

    /**
     * Shows the message from the "settings" object of the error body.
     */
    fun handleErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        // Shows settings.message from the error body of a SuccessModel reply. If the body is
        // missing or is not JSON with a settings object, the exception's message is shown instead.
        try {
            val body: ResponseBody = response.errorBody()!!
            val errorString = body.string()
            AlertManager.showSnackBar(
                activity, view, true,
                JSONObject(errorString).optJSONObject("settings").optString("message")
            )
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }
    }

    /**
     * Asks for confirmation; callDeletePost runs only after the Delete choice and only when
     * online.
     */
    fun performDeletePost(position: Int) {
        AlertManager.displayActionAlert(activity,
            getString(R.string.alert_are_you_sure_want_to_delete_post),
            getString(R.string.delete),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { _, _ ->
                if (NetworkUtils.isOnline(activity, true, true, true)) {
                    callDeletePost(position)
                }
            })
    }

    /**
     * Calls the API to delete a post and removes it from the list on success.
     */
    private fun callDeletePost(position: Int) {
        // The request uses the post id at position, and on success the row at that same position
        // is removed and notified, so the list must not have shifted in the meantime.
        WSUtils.getPostClient()!!.deletePost(
            WSUtils.headers,
            postCombineModels!![position].postData!!.id
        )
            .enqueue(object : Callback<SuccessModel> {
                override fun onResponse(
                    call: Call<SuccessModel>,
                    response: Response<SuccessModel>
                ) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        val status = response.body()!!.settings.status
                        val message = response.body()!!.settings.message
                        if (status == WSConstants.WS_STATUS_SUCCESS) {
                            postCombineModels!!.removeAt(position)
                            adapter!!.notifyItemRemoved(position)
                            AlertManager.showSnackBar(
                                activity,
                                view, false, message
                            )
                        } else {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, message
                            )
                        }
                    } else {
                        if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                            AlertManager.showSnackBar(
                                activity,
                                view, true, response.message()
                            )
                            logout()
                        } else {
                            handleDeletePostErrorBody(response, activity!!, view!!)
                        }

                    }
                }

                override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                    if (!isAdded) return
                    dismissProgressDialog()
                    AlertManager.showSnackBar(
                        activity, view, true,
                        getString(R.string.alert_some_error)
                    )

                }
            })
    }

    /**
     * Picks the new state from the menu label: the turn-off label sends 0 and the turn-on label
     * sends 1. The row's flag and view change before the request is sent, and the reply only
     * reports errors; it does not undo these changes.
     */
    fun performTurnOnOffcommentingPost(status: String, position: Int) {
        if (NetworkUtils.isOnline(activity, true, true, true)) {
            turnOnOffPostCommentReqModel = TurnOnOffPostCommentReqModel()
            turnOnOffPostCommentReqModel!!.post_id = postCombineModels!![position].postData!!.id
            if (status == getString(R.string.turn_off_commenting)) {
                turnOnOffPostCommentReqModel!!.comment_enable = 0
                postCombineModels!![position].postData!!.comment_enable = 0
                adapter!!.notifyItemChanged(position)
            } else if (status == getString(R.string.turn_on_commenting)) {
                turnOnOffPostCommentReqModel!!.comment_enable = 1
                postCombineModels!![position].postData!!.comment_enable = 1
                adapter!!.notifyItemChanged(position)
            }
            callTurnOnOffCommentingPost(turnOnOffPostCommentReqModel!!)
        }
    }

    /**
     * Calls the API to turn commenting on or off for a post.
     */
    private fun callTurnOnOffCommentingPost(turnOnOffPostCommentReqModel: TurnOnOffPostCommentReqModel) {
        // Error bodies are shown through handleDeletePostErrorBody, which parses the same
        // settings.message shape.
        WSUtils.getPostClient()!!.turnOnOffCommenting(
            WSUtils.headers, turnOnOffPostCommentReqModel
        ).enqueue(object : Callback<SuccessModel> {
            override fun onResponse(
                call: Call<SuccessModel>,
                response: Response<SuccessModel>
            ) {
                if (!isAdded) return
                dismissProgressDialog()
                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    if (status != WSConstants.WS_STATUS_SUCCESS) {
                        AlertManager.showSnackBar(
                            activity,
                            view, true, message
                        )
                    }
                } else {
                    if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        AlertManager.showSnackBar(
                            activity,
                            view, true, response.message()
                        )
                        logout()
                    } else {
                        handleDeletePostErrorBody(response, activity!!, view!!)
                    }
                }
            }

            override fun onFailure(call: Call<SuccessModel>, t: Throwable) {
                if (!isAdded) return
                dismissProgressDialog()
                AlertManager.showSnackBar(
                    activity, view, true,
                    getString(R.string.alert_some_error)
                )

            }
        })
    }

    /**
     * Parses settings.message from a SuccessModel error body; any failure to read or parse it
     * shows the exception's message.
     */
    fun handleDeletePostErrorBody(response: Response<SuccessModel>, activity: Activity, view: View) {
        try {
            val jObjError = JSONObject(response.errorBody()!!.string())
            val json = jObjError.optJSONObject("settings")
            AlertManager.showSnackBar(activity, view, true, json.optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    /**
     * get calling user profile detail
     */
    private fun callgetUserProfile() {
        // Fetches the signed-in user's profile. On success it saves the unread notification count,
        // avatar thumbnail and subscription flag, then redraws the header from them; an error
        // status or an HTTP error shows the empty view.
        val wsCallback = WSUtils.client
        val headers = WSUtils.headers
        val call = wsCallback!!.getUserProfile(headers,
                Preference.getInstance().get(Preference.PREFERENCE_USER_ID, 0))
        call.enqueue(object : Callback<ProfileModel> {
            override fun onResponse(call: Call<ProfileModel>, response: Response<ProfileModel>) {
                if (!isAdded) {
                    return
                }

                if (response.isSuccessful) {
                    val status = response.body()!!.settings.status
                    val message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        Preference.getInstance().save(Preference.KEY_NOTIFICATION_COUNT,
                                data.unread_notification_count)
                        Preference.getInstance().save(Preference.PREFERENCE_USER_THUMB_PHOTO, data.avatar)
                        Preference.getInstance().save("KEY_IS_SUBSCRIBED_USER", data.is_subscribe)

                        setUserProfilePic()
                    } else {
                        setEmptyView(true)
                        AlertManager.showSnackBar(activity, view, true, message)
                    }

                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    AlertManager.showSnackBar(activity, view, true, response
                            .message())
                    logout()
                } else {
                    setEmptyView(true)
                    handleProfileErrorBody(response, activity!!, view!!)
                }
            }

            override fun onFailure(call: Call<ProfileModel>, t: Throwable) {
                if (!isAdded) {
                    return
                }

                AlertManager.showSnackBar(activity, view, true, getString(R.string.alert_some_error))
            }
        })
    }

    /**
     * Profile version of handleErrorBody, with the same fallback to the exception's message.
     */
    fun handleProfileErrorBody(response: Response<ProfileModel>, activity: Activity, view: View) {
        try {
            val jObjError = JSONObject(response.errorBody()!!.string())
            val json = jObjError.optJSONObject("settings")
            AlertManager.showSnackBar(activity, view, true, json.optString("message"))
        } catch (e: Exception) {
            AlertManager.showSnackBar(activity, view, true, e.message)
        }

    }

    /**
     * Layout resource this fragment hands to its base class.
     */
    override fun defineLayoutResource(): Int {
        return R.layout.fragment_home
    }

    /**
     * Method for launch video recorder and edit screen
     *
     * @param videoPath
     */
    private fun launchVideoFragmentScreen(videoPath: String) {
        // Opens VideoRecordFragment with the picked video path, home as the origin and post type
        // Video.
        val fragmentProfile = VideoRecordFragment()
        val bundle = Bundle()
        bundle.putByte(Constants.FROM, Constants.FROM_HOME_FRAGMENT)
        bundle.putString(Constants.KEY_VIDEO_URL, videoPath)
        bundle.putString(Constants.POST_TYPE, "Video")
        fragmentProfile.arguments = bundle
        addFragment(R.id.containerHome, this, fragmentProfile, true, false)
    }

    /**
     * Method for launch  edit image screen
     */
    fun launchEditImageFragment(imageProfileLocalPath: String) {
        // Opens EditImageFragment with the image path, home as the origin and post type Image.
        val fragmentProfile = EditImageFragment()
        val bundle = Bundle()
        bundle.putByte(Constants.FROM, Constants.FROM_HOME_FRAGMENT)
        bundle.putString(Constants.BUNDLE_KEY_IMAGE, imageProfileLocalPath)
        bundle.putString(Constants.POST_TYPE, "Image")
        fragmentProfile.arguments = bundle
        addFragment(R.id.containerHome, this, fragmentProfile, true, false)
    }

    /**
     * launch video play full screen
     */
    private fun launchVideoPlayFullScreen(video_url: String, category_title: String?) {
        // Sends the video URL, the title, and the list player's current position under
        // CURRENT_INDEX_POISTION.
        val intent = Intent(activity, PlayVideoActivity::class.java)
        intent.putExtra(Constants.KEY_VIDEO_URL, video_url)
        intent.putExtra(Constants.CATEGORY_TITLE, category_title)
        val videoPlayerRecyclerView = view!!.findViewById<VideoPlayerRecyclerView>(R.id.rvPosts)
        intent.putExtra(Constants.CURRENT_INDEX_POISTION,
                videoPlayerRecyclerView?.currentPosition)
        startActivity(intent)
    }

    /**
     * launch Image  full screen
     */
    private fun launchFullScreenImage(img_url: String) {
        val intent = Intent(activity, FullScreenImageActivity::class.java)
        intent.putExtra(Constants.BUNDLE_KEY_IMAGE, img_url)
        startActivity(intent)
    }

    /**
     * Called once a subscription is taken. A null or non-zero user id means the gate came from a
     * follow tap: the follow is sent with status 1 when online and a position is known. A zero id,
     * as sent by the label tap, only updates the subscription label.
     */
    override fun onSubscriptionTaken(followinUserId: Int?, position: Int?) {
        // Condition For Celebs
        if (followinUserId == null || followinUserId != 0) {

            followUnfollowReqModel = FollowUnfollowReqModel(0, 1, null)
            if (followinUserId != null) {
                followUnfollowReqModel!!.following_id = followinUserId
            }
            followUnfollowReqModel!!.status = 1
            if (NetworkUtils.isOnline(activity, true, true, true) && position != null) {
                callFollowUnfollowCelebs(followUnfollowReqModel!!, position)
            }
        } else { // Condition For Posts
            setSubcriptionlableMessage()
        }
    }

    /**
     * Resumes or pauses inline video on request; nothing happens when rvPosts is not found.
     */
    fun playVideo(isPlay: Boolean) {
        if (view!!.findViewById<View>(R.id.rvPosts) != null) {
            if (isPlay)
                (view!!.findViewById<View>(R.id.rvPosts) as VideoPlayerRecyclerView).resumePlayer()
            else
                (view!!.findViewById<View>(R.id.rvPosts) as VideoPlayerRecyclerView).pausePlayer()
        }
    }

    override fun onItemClick(position: Int, view: View) {
    }

    /**
     * Undoes the EventBus registration made in onResume and the broadcast registration from
     * initializeComponent.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(newNotificationReceiver)
    }


    /**
     * Delivered on the main thread; stores the player index from the event and ignores null
     * indexes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayerCurrentEvent(playerPosition: PlayerPosition) {
        if (playerPosition.currentIndex != null) {
            playperCurrentPosition = playerPosition.currentIndex!!
        }
    }

    /**
     * Clears the saved position, so a later resume starts normally unless a new PlayerPosition
     * event arrives first.
     */
    override fun onStop() {
        super.onStop()
        playperCurrentPosition = 0
    }

    /**
     * On a finished download, shows the tracker's count and clears the viewDowload preference, so
     * the next initializeComponent shows the count too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCompleteEvent(downloadCompleteEvent: DownloadCompleteEvent) {
        if (downloadCompleteEvent.isDownloadComplete) {
            val size = downloadTracker?.downloads?.size ?: 0
            setDownloadCount(size)
            Preference.getInstance().setViewDownLoad(false)
        }
    }

    /**
     * An update event hides the download badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateDownloadCountEvent(updateDownloadEvent: UpdateDownloadEvent) {
        if (updateDownloadEvent.isUpdate) {
            setDownloadCount(0)
        }
    }

    /**
     * Only records the flag; onHiddenChanged acts on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscriptionTakenEvent(subscriptionEvent: SubscriptionEvent) {
        Log.e("IsTaken", subscriptionEvent.toString())
        isSubscribeEvent = subscriptionEvent.isUpdate
    }

    /**
     * Fetches one page of posts and advertisements. doInBackground makes a blocking Retrofit call
     * and builds tempCombineList, and onPostExecute hands that list to setData on the main thread.
     * A new instance is created for every request, so its fields start fresh each time.
     */
    private inner class AsyncGetPosts : AsyncTask<Void, Void, Void>() {
        private var tempAdvertiseModels: ArrayList<AdvertiseNewModel>? = null
        private var message: String? = null
        private var status: Int = 0
        private var tempCombineList: ArrayList<HomePostAdvertisementModel>? = ArrayList()
        private var tempModels: List<PostModel>? = null
        protected override fun doInBackground(vararg params: Void): Void? {
            // start processing of data from server
            try {
                // With no selected category, the unfiltered endpoint is called; otherwise the
                // category is added to the request.
                var response: Response<HomePostResponse>?
                val headers = WSUtils.headers
                // CAllling Posts with out filter Categories
                if (categoryFilterAdapter?.getSelectedCategory() == null) {
                    response = WSUtils.getPostClient()!!.getHomePosts(headers, nextPage).execute()
                } else {
                    response = WSUtils.getPostClient()!!.getHomePosts(headers, nextPage, categoryFilterAdapter?.getSelectedCategory()!!).execute()

                }

                if (response!!.isSuccessful) {
                    status = response.body()!!.settings.status
                    message = response.body()!!.settings.message
                    val data = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {

                        // Getting Model

                        tempModels = data.posts.data
                        tempAdvertiseModels = data.advertisements.data
                        // Mixing Ads with posts

                        for (j in tempModels!!.indices) {
                            // Before every third post after the first (indexes 3, 6, 9, and so
                            // on), the next unused advertisement is inserted, for as long as
                            // advertisements last. Example: 7 posts and 2 ads give P0 P1 P2 A0 P3
                            // P4 P5 A1 P6; with 1 ad the result is P0 P1 P2 A0 P3 P4 P5 P6.
                            if (j != 0 && j % 3 == 0 && tempAdvertiseModels!!.size != 0) {
                                // Adding Ad over here
                                tempCombineList!!.add(HomePostAdvertisementModel(true, null, tempAdvertiseModels!!.get(0), 0));
                                tempAdvertiseModels!!.removeAt(0)

                                // Adding Post over here
                                tempCombineList!!.add(HomePostAdvertisementModel(false, tempModels!!.get(j), null, 0))
                            } else {
                                tempCombineList!!.add(HomePostAdvertisementModel(false, tempModels!!.get(j), null, 0))
                            }
                        }

                        // The page counters are written here on the worker thread and read on the
                        // main thread in setData and the load-more checks.
                        current_page = data.posts.current_page
                        last_page = data.posts.last_page

                        // nextPage grows only while more pages exist. Example: page 2 of 5 sets it
                        // to 3. On page 5 of 5 it stays the same, and the current_page < last_page
                        // checks stop further load-more calls.
                        if (current_page < last_page) {
                            nextPage = nextPage + 1

                        }

                    } else {

                        // Views are touched on the main thread only.
                        activity?.runOnUiThread { AlertManager.showSnackBar(activity, view, true, message) }

                    }

                } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                    // Logout and error snackbars run on the UI thread, and only while the fragment
                    // is still added.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            AlertManager.showSnackBar(activity, view, true, response
                                    .message())
                            logout()
                        }
                    }
                } else {

                    activity?.runOnUiThread { if (isAdded) handlePostErrorBody(response, activity!!, view!!) }

                }
            } catch (e: Exception) {
                // An exception leaves tempCombineList empty or partly filled and status at
                // whatever value it had reached. onPostExecute still runs setData, so the spinners
                // and the loading row are cleared.
                e.printStackTrace()

            }

            // finish processing of data from server

            return null
        }

        /**
         * Runs on the main thread after doInBackground; applies the page and shows the filter row
         * again.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            setData(tempCombineList!!, nextPage, status)
            val rvCategoryFilter = view!!.findViewById<RecyclerView>(R.id.rvCategoryFilter)
            rvCategoryFilter?.visibility=View.VISIBLE


        }
    }

    /**
     * Icon bytes the two FAB handlers pass to ImagePickerDialog under FROM_MEDIA_ICON.
     */
    companion object {
        private const val POST_MEDIA_ICON_IMAGE = 0.toByte()
        private const val POST_MEDIA_ICON_VIDEO = 1.toByte()
    }

}
