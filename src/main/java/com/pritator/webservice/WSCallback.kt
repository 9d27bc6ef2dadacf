package com.pritator.webservice

import com.pritator.model.FollowUnfollow.FollowUnfollowReqModel
import com.pritator.model.SuccesModel.SuccessModel
import com.pritator.model.celebs.CelebsModel
import com.pritator.model.change_password.ChangePasswordRequestModel
import com.pritator.model.change_password.ChangePasswordResponse
import com.pritator.model.cms_pages.CmsPagesData
import com.pritator.model.comments.CommentPostModel
import com.pritator.model.comments.CommentTestResponse
import com.pritator.model.comments.addComment.PostCommentReqModel
import com.pritator.model.comments.addComment.PostCommentResponse
import com.pritator.model.comments.addReply.PostReplyResponse
import com.pritator.model.complete_profile.CompleteProfileRequestModel
import com.pritator.model.complete_profile.CompleteProfileResponse
import com.pritator.model.faq.FaqResponseModel
import com.pritator.model.following_follower_list.FollowingListData
import com.pritator.model.forgot_password.ForgotPasswordResponse
import com.pritator.model.home_post.HomePostResponse
import com.pritator.model.interest_list.InterestListResponse
import com.pritator.model.like_unlike.LikeUnlikeCommentReqModel
import com.pritator.model.like_unlike.LikeUnlikeReqModel
import com.pritator.model.like_unlike.LikeUnlikeResponse
import com.pritator.model.login.LoginRequestModel
import com.pritator.model.login.LoginResponse
import com.pritator.model.login.SocialLoginRequestModel
import com.pritator.model.notification_data.NotificationData
import com.pritator.model.notification_update.NotificationRequestModel
import com.pritator.model.notification_update.UpdatedNotification
import com.pritator.model.notifications.NotificationReadResponse
import com.pritator.model.notifications.NotificationResponse
import com.pritator.model.post_list.PostResponse
import com.pritator.model.register.RegisterRequestModel
import com.pritator.model.register.RegisterResponse
import com.pritator.model.registerDevice.RegisterDeviceReqModel
import com.pritator.model.report.ReportPostReqModel
import com.pritator.model.report.ReportUserReqModel
import com.pritator.model.search.SearchListResponse
import com.pritator.model.subscription.SubscriptionResponse
import com.pritator.model.support.SupportResponse
import com.pritator.model.taglist.TagListResponse
import com.pritator.model.turnOffOnCommenting.TurnOnOffPostCommentReqModel
import com.pritator.model.userProfile.ProfileModel
import com.pritator.model.user_avtar_upload.ProfileAvtarResponse
import com.pritator.model.walkthrough.WalkthroughResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface WSCallback {

    /**
     * WebService call to upload the user's avatar.
     *
     * @param flag profile picture flag
     * @param avtar image part
     */
    @Multipart
    @POST(WSConstants.WS_METHOD_UPLOAD_IMAGE)
    fun updateProfile(
        @HeaderMap headers: Map<String, String>,
        @Part(WSConstants.WS_PARAM_PROFILE_PIC_FLAG) flag: RequestBody,
        @Part avtar: MultipartBody.Part?
    ): Call<ProfileAvtarResponse>

    /**
     * WebService call to register user.
     *
     * @param registerRequest object
     */
    @POST(WSConstants.WS_METHOD_REGISTER)
    fun registerUser(@Body registerRequest: RegisterRequestModel): Call<RegisterResponse>

    /**
     * WebService call to login user.
     *
     * @param loginRequest object
     */
    @POST(WSConstants.WS_METHOD_LOGIN)
    fun loginUser(@Body loginRequest: LoginRequestModel): Call<LoginResponse>

    /**
     * WebService call to Social Login.
     *
     * @param socialLoginRequestModel object
     */
    @POST(WSConstants.WS_METHOD_SOCIAL_LOGIN)
    fun loginWithFB(@Body socialLoginRequestModel: SocialLoginRequestModel): Call<LoginResponse>

    /**
     * WebService call to update the password
     *
     * @param changePasswordRequestModel body of data to change password
     */
    @POST(WSConstants.WS_METHOD_CHANGE_PASSWORD)
    fun changepassword(
        @HeaderMap headers: Map<String, String>,
        @Body changePasswordRequestModel: ChangePasswordRequestModel
    ): Call<ChangePasswordResponse>

    /**
     * WebService call to create user new
     * password if forgot.
     *
     * @param emailId registered with
     */
    @POST(WSConstants.WS_METHOD_FORGOT_PASSWORD)
    fun forgotpassword(@Query(WSConstants.WS_PARAM_EMAIL_ID) emailId: String): Call<ForgotPasswordResponse>

    /**
     * WebService call to get CMS Data.
     *
     * @param slug for CMS
     */
    @GET(WSConstants.WS_METHOD_GET_CMS_DATA)
    fun getCmsData(@Query(WSConstants.WS_PARAM_SLUG) slug: String): Call<CmsPagesData>

    /**
     * WebService call to logout
     */
    @POST(WSConstants.WS_METHOD_LOGOUT)
    fun logout(@HeaderMap headers: Map<String, String>): Call<SuccessModel>

    /**
     * WebService call to register user device for push notification.
     *
     * @param registerDeviceReqModel object
     */
    @POST(WSConstants.WS_METHOD_REGISTER_DEVICE)
    fun registerDevice(
        @HeaderMap headers: Map<String, String>,
        @Body registerDeviceReqModel: RegisterDeviceReqModel
    ): Call<SuccessModel>

    /**
     * WebService call to Report User
     *
     * @param reportUserReqModel
     */
    @POST(WSConstants.WS_METHOD_REPORT_USER)
    fun reportUser(
        @HeaderMap headers: Map<String, String>,
        @Body reportUserReqModel: ReportUserReqModel
    ): Call<SuccessModel>

    /**
     * WebService call to deactivate user account.
     */
    @POST(WSConstants.WS_METHOD_DEACTIVATE_ACCOUNT)
    fun deactivateAccount(@HeaderMap headers: Map<String, String>): Call<SuccessModel>

    /**
     * WebService call to complete the user profile.
     * @param completeProfileRequestModel data
     */
    @POST(WSConstants.WS_METHOD_COMPLETE_PROFILE)
    fun completeUserProfile(
        @HeaderMap headers: Map<String, String>,
        @Body completeProfileRequestModel: CompleteProfileRequestModel
    ): Call<CompleteProfileResponse>

    /**
     * WebService call to fetch interest list.
     * @param userId
     */
    @GET(WSConstants.WS_METHOD_GET_INTEREST)
    fun interestList(@Query(WSConstants.WS_PARAM_ID) userId: String): Call<InterestListResponse>

    /**
     * WebService call to get Suggested Celebs
     * List according to pagination.
     *
     * @param page number
     */
    @POST(WSConstants.WS_METHOD_CELEBS_LIST)
    fun getSuggestedCelebsList(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int
    ): Call<CelebsModel>

    /**
     * WebService call to get Home Post List with
     * List according to pagination.
     *
     * @param page number
     */
    @GET(WSConstants.WS_METHOD_HOME_POST)
    fun getHomePosts(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int
    ): Call<HomePostResponse>


    @GET(WSConstants.WS_METHOD_HOME_POST)
    fun getHomePosts(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int,
        @Query(WSConstants.WS_PARAM_ID) id: String?
    ): Call<HomePostResponse>

    /**
     * WebService call for Follow / Unfollow Celebs.
     *
     * @param followUnfollowReqModel object for request
     */
    @POST(WSConstants.WS_METHOD_FOLLOW_UNFOLLOW_CELEBS)
    fun follwUnfollowCelebs(
        @HeaderMap headers: Map<String, String>,
        @Body followUnfollowReqModel: FollowUnfollowReqModel
    ): Call<SuccessModel>

    /**
     * WebService call to like/ Unlike a Post.
     *
     * @param likeUnlikeReqModel object for request
     */
    @POST(WSConstants.WS_METHOD_LIKE_DISLIKE_POST)
    fun likeUnlikePost(
        @HeaderMap headers: Map<String, String>,
        @Body likeUnlikeReqModel: LikeUnlikeReqModel
    ): Call<LikeUnlikeResponse>

    /**
     * WebService call to get post list.
     *
     * @param page for pagination
     * @param entityId Post owner user ID
     */
    @GET(WSConstants.WS_METHOD_POST_LIST)
    fun getPostList(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_ENTITY_ID) entityId: Int,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int
    ): Call<PostResponse>

    /**
     * WebService call to get User profile
     */
    @GET(WSConstants.WS_METHOD_GET_USER_PROFILE)
    fun getUserProfile(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_ENTITY_ID) entityId: Int
    ): Call<ProfileModel>

    /**
     * WebService call to get
     * post details.
     */
    @POST(WSConstants.WS_METHOD_GET_POST_DETAILS)
    fun getPostDetails(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_POST_ID) postId: Int,
        @Query(WSConstants.WS_PARAM_POST_ADVERTISEMENT_TYPE) postType: String
    ): Call<CommentPostModel>

    /**
     * WebService to turn on/off Commenting.
     *
     * @param turnOnOffPostCommentReqModel Object for request
     */
    @POST(WSConstants.WS_METHOD_POST_COMMENTING_TOGGLE)
    fun turnOnOffCommenting(
        @HeaderMap headers: Map<String, String>,
        @Body turnOnOffPostCommentReqModel: TurnOnOffPostCommentReqModel
    ): Call<SuccessModel>

    /**
     * WebService call to send subscription purchase details.
     *
     * @param purchaseToken purchase receipt token
     * @param skuId purchased SKU id
     */
    @POST(WSConstants.WS_METHOD_SUBSCRIPTION)
    fun addSubscriptionDetailToServer(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PURCHASE_TOKEN) purchaseToken: String,
        @Query(WSConstants.WS_PARAM_PURCHASE_SKU_ID) skuId: String
    ): Call<SubscriptionResponse>

    /**
     * WebService call to get faq
     */
    @GET(WSConstants.WS_METHOD_GET_FAQ)
    fun getFaqs(): Call<FaqResponseModel>

    /**
     * WebService call to get notifications list
     */
    @GET(WSConstants.WS_METHOD_GET_NOTIFICATIONS)
    fun getNotification(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PAGE) pageIndex: Int
    ): Call<NotificationResponse>


    /**
     * WebService call to get walkthrough content
     */
    @GET(WSConstants.WS_METHOD_GET_WALKTHROUGH_CONTENT)
    fun getWalkThroughContent(): Call<WalkthroughResponse>

    /**
     * WebService call to update notification setting
     */
    @POST(WSConstants.WS_METHOD_UPDATE_NOTIFICATION_SETTINGS)
    fun updateNotification(
        @HeaderMap headers: Map<String, String>,
        @Body notificationRequestModel: NotificationRequestModel
    ): Call<UpdatedNotification>

    /**
     * WebService call to get notification setting
     */
    @GET(WSConstants.WS_METHOD_GET_NOTIFICATION_SETTINGS)
    fun getNotificationSettings(@HeaderMap headers: Map<String, String>): Call<NotificationData>


    /**
     * WebService call to post a comment on a POST.
     *
     * @param postCommentReqModel object for request
     */
    @POST(WSConstants.WS_METHOD_ADD_POST_COMMENT)
    fun postComment(
        @HeaderMap headers: Map<String, String>,
        @Body postCommentReqModel: PostCommentReqModel
    ): Call<PostCommentResponse>

    /**
     * WebService call to post a reply to a comment on a POST.
     *
     * @param postCommentReqModel object for request
     */
    @POST(WSConstants.WS_METHOD_ADD_POST_COMMENT)
    fun postCommentReply(
        @HeaderMap headers: Map<String, String>,
        @Body postCommentReqModel: PostCommentReqModel
    ): Call<PostReplyResponse>

    /**
     * WebService call to get post comment list using post id.
     *
     * @param postId
     * @param pageIndex for pagination
     * @param type for Post Type Post or Advertisement
     */
    @POST(WSConstants.WS_METHOD_GET_POST_COMMENTS)
    fun getPostComments(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_POST_ID) postId: Int,
        @Query(WSConstants.WS_PARAM_PAGE) pageIndex: Int,
        @Query(WSConstants.WS_PARAM_POST_ADVERTISEMENT_TYPE) type: String
    ): Call<CommentTestResponse>

    /**
     * WebService call to like / Unlike a comment on POST.
     *
     * @param likeUnlikeCommentReqModel object for request
     */
    @POST(WSConstants.WS_METHOD_LIKE_DISLIKE_POST_COMMENT)
    fun likeUnlikePostComment(
        @HeaderMap headers: Map<String, String>,
        @Body likeUnlikeCommentReqModel: LikeUnlikeCommentReqModel
    ): Call<LikeUnlikeResponse>

    /**
     * WebService call to get the list of users
     * the given user follows.
     *
     * @param entityId -> user id
     */
    @GET(WSConstants.WS_METHOD_GET_USER_FOLLOWING_LIST)
    fun getUserFollowingList(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_ENTITY_ID) entityId: Int,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int
    ): Call<FollowingListData>

    /**
     * WebService call to get the list of
     * the given user's followers.
     *
     * @param entityId -> user id
     */
    @GET(WSConstants.WS_METHOD_GET_USER_FOLLOWER_LIST)
    fun getFollowerList(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_ENTITY_ID) entityId: Int,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int
    ): Call<FollowingListData>

    /**
     * WebService call to get Post List
     * for an interest.
     *
     * @param interestId Interest Id by user
     * @param page for pagination
     */
    @POST(WSConstants.WS_METHOD_SEARCH_INTEREST_POSTS)
    fun getSearchInterestPostList(
        @HeaderMap header: Map<String, String>,
        @Query(WSConstants.WS_PARAM_INTEREST_ID) interestId: Int,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int
    ): Call<PostResponse>

    /**
     * WebService to search users.
     *
     * @param page for pagination
     * @param keyword by user
     */
    @POST(WSConstants.WS_METHOD_SEARCH_USER_LIST)
    fun getSearchUserList(
        @HeaderMap header: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int,
        @Query(WSConstants.WS_PARAM_KEYWORD) keyword: String
    ): Call<SearchListResponse>


    /**
     * WebService to clear the search history.
     */
    @GET(WSConstants.WS_METHOD_CLEAR_SEARCH)
    fun clearSearchHistory(@HeaderMap headers: Map<String, String>): Call<SuccessModel>

    /**
     * to find tags
     *
     * @param keyword by user
     * @param page for pagination
     */
    @POST(WSConstants.WS_METHOD_FIND_TAGS)
    fun findTags(
        @HeaderMap header: Map<String, String>,
        @Query(WSConstants.WS_PARAM_PAGE) page: Int,
        @Query(WSConstants.WS_PARAM_KEYWORD) keyword: String
    ): Call<TagListResponse>

    /**
     * WebService to save searched results.
     *
     * @param searchId of the searched user
     */
    @POST(WSConstants.WS_METHOD_STORE_SEARCH)
    fun saveSearchedUser(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_SEARCH_ID) searchId: Int
    ): Call<SuccessModel>

    /**
     * WebService call to get support details.
     */
    @GET(WSConstants.WS_METHOD_GET_SUPPORT_DETAIL)
    fun getSupportDetail(): Call<SupportResponse>

    /**
     * WebService to create post of selected type.
     */
    @JvmSuppressWildcards
    @Multipart
    @POST(WSConstants.WS_METHOD_CREATE_POST)
    fun createPost(
        @HeaderMap headers: Map<String, String>,
        @Part(WSConstants.WS_PARAM_POST_TYPE) postType: RequestBody,
        @Part(WSConstants.WS_PARAM_DESCRIPTION) description: RequestBody,
        @Part(WSConstants.WS_PARAM_COMMENT_ENABLE) commentEnable: RequestBody,
        @Part(WSConstants.WS_PARAM_INTEREST) interest: RequestBody,
        @Part postMedia: MultipartBody.Part?,
        @Part(WSConstants.WS_PARAM_POST_WIDTH) postWidth: RequestBody,
        @Part(WSConstants.WS_PARAM_POST_HEIGHT) postHeight: RequestBody
    ): Call<SuccessModel>

    /**
     * WebService to report posts.
     *
     * @param reportPostReqModel
     */
    @POST(WSConstants.WS_METHOD_REPORT_POST)
    fun reportPost(
        @HeaderMap headers: Map<String, String>,
        @Body reportPostReqModel: ReportPostReqModel
    ): Call<SuccessModel>

    /**
     * WebService to delete post of selected type.
     *
     * @param postId
     */
    @POST(WSConstants.WS_METHOD_DELETE_POST)
    fun deletePost(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_POST_ID) postId: Int
    ): Call<SuccessModel>

    /**
     * WebService to mark notification as Read.
     *
     * @param notification_id notification ID.
     */
    @POST(WSConstants.WS_METHOD_READ_NOTIFICATION)
    fun readNotification(
        @HeaderMap headers: Map<String, String>,
        @Query(WSConstants.WS_PARAM_NOTIFICATION_ID) notification_id: String
    ): Call<NotificationReadResponse>


}
