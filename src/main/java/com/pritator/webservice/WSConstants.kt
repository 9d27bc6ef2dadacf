/*
 * Collects the constants the Retrofit interface and its callers share: base URLs, relative
 * endpoint paths, part and query key names, header names, MIME types, status codes, text limits
 * and timeouts. The base URLs are built from one root address when the object is first
 * initialised, and each appends a versioned segment for one area of the API. The endpoint paths
 * are relative, so each resolves against whichever base URL the Retrofit instance was built with,
 * and the same path string gives a different endpoint under a different base.
 */
package com.pritator.webservice

object WSConstants {

    /*************
     * Web Service  base url constants definition*
     *************/
    /**
     * The server's address; the system property "backend.url" points the app at another one.
     */
    private val BASE_LIVE_URL = System.getProperty("backend.url", "https://media-app.example")
    /**
     * Each base URL ends in a slash, which Retrofit requires so that a relative path like "login"
     * is appended (giving .../api/v1/user/login) rather than replacing the last segment. These are
     * computed once when the object initialises, so setting the system property after first access
     * changes nothing.
     */
    val BASE_URL = "$BASE_LIVE_URL/api/v1/user/"
    val BASE_URL_POST = "$BASE_LIVE_URL/api/v1/post/"
    val BASE_SEARCH_URL = "$BASE_LIVE_URL/api/v1/search/"
    val BASE_NOTIFICATION_URL = "$BASE_LIVE_URL/api/v1/notification/"
    val BASE_SUPPORT_URL = "$BASE_LIVE_URL/api/v1/support/"

    /**
     * Response code that signals logout.
     */
    const val LOGOUT_RESPONSE_CODE = 401

    /************
     * Web Service  methods constants definition*
     *************/
    const val WS_METHOD_LOGIN = "login"
    /**
     * Generic segments such as "list", "details" and "home" name an endpoint only in combination
     * with the base URL of the Retrofit instance that issues the call.
     */
    const val WS_METHOD_REGISTER = "register"
    const val WS_METHOD_SOCIAL_LOGIN = "social_login"
    const val WS_METHOD_CHANGE_PASSWORD = "changepassword"
    const val WS_METHOD_FORGOT_PASSWORD = "forgot_password"
    const val WS_METHOD_DEACTIVATE_ACCOUNT = "deactivate_account"
    const val WS_METHOD_REPORT_USER = "report_user"
    const val WS_METHOD_GET_CMS_DATA = "cms"
    const val WS_METHOD_LOGOUT = "logout"
    const val WS_METHOD_REGISTER_DEVICE = "register_device"
    const val WS_METHOD_COMPLETE_PROFILE = "complete_profile"
    const val WS_METHOD_GET_INTEREST = "get_interest"
    const val WS_METHOD_CELEBS_LIST = "celebs_list"
    const val WS_METHOD_FOLLOW_UNFOLLOW_CELEBS = "follow_unfollow_celebs"
    const val WS_METHOD_LIKE_DISLIKE_POST = "like_dislike_post"
    const val WS_METHOD_POST_LIST = "list_post"
    const val WS_METHOD_GET_USER_PROFILE = "details"
    const val WS_METHOD_GET_POST_DETAILS = "post_detail"
    const val WS_METHOD_POST_COMMENTING_TOGGLE = "post_commenting_toggle"
    const val WS_METHOD_SUBSCRIPTION = "subscription"
    const val WS_METHOD_GET_FAQ = "faq"
    /**
     * Both getHomePosts overloads use this path; the second only adds the id query key, and
     * Retrofit leaves a query out when its value is null.
     */
    const val WS_METHOD_HOME_POST = "home"
    const val WS_METHOD_GET_NOTIFICATIONS = "list"
    const val WS_METHOD_GET_WALKTHROUGH_CONTENT = "walkthrough"
    const val WS_METHOD_UPDATE_NOTIFICATION_SETTINGS = "update_notification_setting"
    const val WS_METHOD_GET_NOTIFICATION_SETTINGS = "notification_setting"
    const val WS_METHOD_UPLOAD_IMAGE = "avatar_upload"
    /**
     * Shared by postComment and postCommentReply: the same request body goes to the same path, and
     * only the response type the JSON is parsed into differs.
     */
    const val WS_METHOD_ADD_POST_COMMENT = "add_post_comment"
    const val WS_METHOD_GET_POST_COMMENTS = "list_post_comment"
    const val WS_METHOD_LIKE_DISLIKE_POST_COMMENT = "like_dislike_post_comment"
    const val WS_METHOD_GET_USER_FOLLOWING_LIST = "following_list"
    const val WS_METHOD_GET_USER_FOLLOWER_LIST = "follower_list"
    const val WS_METHOD_SEARCH_INTEREST_POSTS = "search_interest"
    const val WS_METHOD_SEARCH_USER_LIST = "search_list"
    const val WS_METHOD_CLEAR_SEARCH = "clear_search"
    const val WS_METHOD_CREATE_POST = "create_post"
    const val WS_METHOD_REPORT_POST = "report_post"
    const val WS_METHOD_DELETE_POST = "delete_post"
    const val WS_METHOD_FIND_TAGS = "find_tags"
    const val WS_METHOD_STORE_SEARCH = "store_search"
    const val WS_METHOD_GET_SUPPORT_DETAIL = "support"

    const val WS_METHOD_READ_NOTIFICATION = "read_noti"

    /************
     * Web Service  Headers constants definition*
     *************/
    const val WS_HEADER_CONTENT_JSON = "application/json"
    const val WS_HEADER_CONTENT_TYPE = "Content-Type"
    const val WS_HEADER_AUTHORIZATION = "Authorization"
    const val WS_HEADER_AUTHORIZATION_BEARER = "Bearer"

    /**
     * MIME types
     */
    const val MIME_TYPE_HTML = "text/html"
    const val MIME_TYPE_IMAGE = "image/*"
    const val MIME_TYPE_VIDEO = "video/mp4"
    /**
     * Same value as MIME_TYPE_VIDEO, so either can be used where an mp4 media type is needed.
     */
    const val MIME_TYPE_VIDEO_MP4 = "video/mp4"
    const val MIME_TYPE_TEXT = "text/plain"

    /************
     * Web Service  parameters constants definition*
     *************/
    const val WS_PARAM_ADD = "Add"
    const val WS_PARAM_UPDATE = "update"
    const val WS_PARAM_DELETE = "Delete"
    const val WS_PARAM_FILE_NAME = "file_name"
    const val WS_PARAM_TERMS_OF_USE = "terms-condition"
    const val WS_PARAM_PRIVACY_POLICY = "privacy-policy"
    const val WS_PARAM_MEMBER = "Member"
    const val WS_PARAM_IMAGE = "Image"
    const val WS_PARAM_VIDEO = "Video"
    const val WS_PARAM_FOLLWER = "Follower"

    const val WS_PARAM_PUSH_TYPE_STARTED_FOLLOWING = "Started Following"
    const val WS_PARAM_PUSH_TYPE_LIKE_POST = "Like Post"
    const val WS_PARAM_PUSH_TYPE_NEW_POST = "New Post"
    const val WS_PARAM_PUSH_TYPE_COMMENT_POST = "Comment Post"
    const val WS_PARAM_PUSH_TYPE_COMMENT_REPLY_POST = "Comment Reply Post"
    const val WS_PARAM_PUSH_TYPE_COMMENT_ADVERTISE = "Comment Advertise"
    const val WS_PARAM_HOME_POST = "post"
    const val WS_PARAM_HOME_ADVERTISE = "advertise"
    const val WS_PARAM_DEVICE_PLATFORM = "android"
    /**
     * Names the form part that carries the flag in updateProfile's multipart upload; the image
     * part has no name here because a MultipartBody.Part brings its own.
     */
    const val WS_PARAM_PROFILE_PIC_FLAG = "flag"
    /**
     * Query key for every paginated call in the interface, such as getHomePosts, getPostList and
     * getNotification.
     */
    const val WS_PARAM_PAGE = "page"
    const val WS_PARAM_NAME = "name"
    const val WS_PARAM_EMAIL_ID = "email"
    const val WS_PARAM_SLUG = "slug"
    const val WS_PARAM_PROFILE_IMAGE = "avatar"
    const val WS_PARAM_ID = "id"
    const val WS_PARAM_POST_ID = "post_id"
    const val WS_PARAM_ENTITY_ID = "entity_id"
    const val WS_PARAM_INTEREST_ID = "interest_id"
    const val WS_PARAM_POST_TYPE = "post_type"
    /**
     * Used as a query key by getPostDetails and getPostComments, and its value there is sent as a
     * plain string.
     */
    const val WS_PARAM_POST_ADVERTISEMENT_TYPE = "type"
    const val WS_PARAM_PURCHASE_TOKEN = "receipt_token"
    const val WS_PARAM_PURCHASE_SKU_ID = "sku_id"
    const val WS_PARAM_NOTIFICATION_ID = "notification_id"
    const val WS_PARAM_ALL_NOTIFICATION = "all"
    const val WS_PARAM_DESCRIPTION = "description"
    const val WS_PARAM_COMMENT_ENABLE = "comment_enable"
    const val WS_PARAM_INTEREST = "interest"
    const val WS_PARAM_SEARCH_ID = "search_id"
    const val WS_PARAM_KEYWORD = "keyword"

    /**
     * WebService response parameter key definition.
     */
    const val WS_STATUS_SUCCESS = 1
    const val WS_STATUS_SETTINGS = "settings"
    const val WS_STATUS_MESSAGE = "message"
    /**
     * Success, enable, like and follow all equal 1, and their opposites all equal 0, so these
     * constants compare equal to each other by value.
     */
    const val WS_STATUS_FAIL = 0
    const val WS_STATUS_ENABLE = 1
    const val WS_STATUS_DISABLE = 0
    const val WS_STATUS_LIKE = 1
    const val WS_STATUS_UNLIKE = 0
    const val WS_STATUS_FOLLOW = 1
    const val WS_STATUS_UNFOLLOW = 0

    /**
     * Part names for createPost's width and height, which are sent as RequestBody parts, so
     * numbers have to be turned into text bodies first.
     */
    const val WS_PARAM_POST_WIDTH = "width"
    const val WS_PARAM_POST_HEIGHT = "height"


    const val MAX_CHARACTERS_300_ALLOWED = 300
    const val MAX_CHARACTERS_70_ALLOWED = 70
    const val MAX_CHARACTERS_1500_ALLOWED = 1500
    const val MAX_CHARACTERS_100_ALLOWED = 100

    const val LENGTH_MOBILE_NUMBER = 10


    /**
     * Parameter constants definition
     */
    const val DEFAULT_PAGE = 1

    /**
     * Connection timeout.
     */
    const val WS_CONNECTION_TIMEOUT = 90

    /**
     * Read timeout.
     */
    const val WS_READ_TIMEOUT = 90

}
