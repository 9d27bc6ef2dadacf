/*
 * Groups shared values in one singleton: keys for bundles, intents and notification payload
 * fields, request codes, purchase types, view-type and origin tags, and a few geometry sizes. It
 * holds no logic, and callers read the values directly. The const entries are inlined at compile
 * time, while the plain val entries are read through the object at runtime.
 */
package com.pritator.util

object Constants {

    /**
     * Same string as NOTIFICATION_PARAM_NOTIFICATIONID, so both names address the same entry in
     * any one map or bundle.
     */
    const val BUNDLE_ID: String = "id"
    const val IMAGE_WIDTH: String = "IMAGE_WIDTH"
    const val IMAGE_HEIGHT: String = "IMAGE_HEIGHT"
    const val VIDEO_WIDTH: String = "VIDEO_WIDTH"
    const val VIDEO_HEIGHT: String = "VIDEO_HEIGHT"
    const val DEEP_LINK_NAVIGATE_SCREEN_TYPE = "Details"
    const val CATEGORY_TITLE = "category_title"
    const val MAX_CLICK_INTERVAL = 1000L
    const val OPEN_CAMERA_OPTION = "OPEN_CAMERA_OPTION"
    const val MAX_ALLOWED_IMAGE_SIZE_IN_KB = 300
    const val MAX_VIDEO_DURATION_LIMIT = 300
    const val GET_VIDEO_FROM_GALLARY_CHOOSER = "Select Video"
    const val INVITE_FRIENDS_LINK_CHOOSER = "Invite your friends"
    const val SHARE_POST_LINK_CHOOSER = "Share post link"
    const val BUNDLE_KEY_PROFILE_DATA = "BUNDLE_KEY_PROFILE_DATA"
    const val BUNDLE_OPEN_VIDEO_GALERY = "BUNDLE_OPEN_VIDEO_GALERY"
    const val BUNDLE_PUSH_MODEL = "BUNDLE_PUSH_MODEL"
    const val REQ_SEND_EMAIL = "Send email"

    //fb Login
    const val BUNDLE_FACEBOOK_FULLNAME = "BUNDLE_FACEBOOK_FULLNAME"

    //INAPP TYPE
    const val BUNDLE_KEY_SUBSCRIPTION = "SUBS"
    const val BUNDLE_KEY_INAPP = "INAPP"
    const val BUNDLE_KEY_FREE = "FREE"

    //EDIT PRODILE IMAGES
    const val BUNDLE_KEY_IMAGE = "BUNDLE_KEY_IMAGE"
    const val DEEP_LINK_POST_TYPE = "POST_ADVERTISE_TYPE"
    const val LAUNCH_HOME_SCREEN = "LAUNCH_HOME_SCREEN"
    /**
     * A plain val rather than const, like the other VIEW_TYPE values, so it can't appear where a
     * constant expression is required, such as an annotation argument; together they take the
     * distinct values 0 to 5.
     */
    val VIEW_TYPE_ITEM = 0
    const val MAX_NOTIFICATION_COUNT = 99
    const val COPIED_TEXT = "COPIED_TEXT"
    const val BUNDLE_FROM_EDITOR = "BUNDLE_FROM_EDITOR"
    const val DEEP_LINK_NAV_TO = "NAV_TO"
    const val DEEP_LINK_POST_ID = "POST_ID"
    const val POST_USER_ID = "POST_USER_ID"
    const val BUNDLE_HOME_POST_OR_ADVERTISEMENT = "HOME_POST_OR_ADVERTISEMENT"
    const val KEY_VIDEO_URL = "KEY_VIDEO_URL"
    const val WS_PARAM_YOU = "You"
    const val FROM = "FROM"
    const val SHARE_DEEPLINK = "SHARE_DEEPLINK"
    const val COPY_DEEPLINK = "COPY_DEEPLINK"
    const val PATH = "PATH"
    const val MESSAGE = "MESSAGE"
    const val CURRENT_INDEX_POISTION = "CURRENT_INDEX_POISTION"
    const val THUMBNAIL_IMAGE = "THUMBNAIL_IMAGE"
    const val FROM_SEARCH = "FROM_SEARCH"
    const val FROM_CELEBS_LIST = "FROM_CELEBS_LIST"
    const val FROM_MEDIA_ICON = "FROM_MEDIA_ICON"
    const val IS_COME_FROM_MY_DOWNLOAD = "MyDownload_Screen"
    const val INTENT_FILTER_ACTION_NEW_NOTIFICATION = "INTENT_FILTER_ACTION_NEW_NOTIFICATION"
    const val NOTIFICATION_DOWNLOAD = "download_notification"
    const val BUNDLE_KEY_WALKTHROUGH_ARRAYLIST = "BUNDLE_KEY_WALKTHROUGH_ARRAYLIST"
    val VIEW_TYPE_LOADING = 1
    val VIEW_TYPE_ADVERTISEMENT = 2
    val VIEW_TYPE_POST = 3
    val VIEW_TYPE_VIDEO = 4
    val VIEW_TYPE_IMAGE = 5
    const val POST_TYPE = "POST_TYPE"

    //NOTIFICATION PARAMETERS
    const val NOTIFICATION_PARAM_MESSAGE: String = "alert"
    const val NOTIFICATION_PARAM_TYPE: String = "type"
    const val NOTIFICATION_PARAM_BADGE: String = "badge"
    const val NOTIFICATION_PARAM_FULL_NAME: String = "name"
    const val NOTIFICATION_PARAM_NOTIFICATIONID: String = "id"
    const val NOTIFICATION_PARAM_ENTITY_ID: String = "entity_id"
    const val NOTIFICATION_PARAM_NOTIFICATION_USERTYPE: String = "user_type"
    /**
     * Request codes 200 and 300 differ, so code that receives one can tell which request it
     * belongs to.
     */
    const val REQ_CAMERA_URI_PERMISSION = 200
    const val REQ_GALLERY_PERMISSION = 300
    const val aka_PREMIUM_USER = "com.pritator.premium.user"
    const val STATUS_VALUE_TRUE: String = "true"
    const val STATUS_VALUE_FALSE: String = "false"

    //NAVIGATE FROM
    const val FROM_CAMERA = 0.toByte()
    const val FROM_VIDEO = 1.toByte()
    const val FROM_WHATS_YOURNAME = 0.toByte()
    const val FROM_PROFILE_SETTINGS = 1.toByte()
    const val FROM_SET_PROFILE_PIC = 2.toByte()
    const val FROM_MEMBER_INTRODUCTION = 4.toByte()
    const val FROM_HOME_FRAGMENT = 5.toByte()

    //ACTIVITY SCREEN TYPE WHEN WANT TO GO FOR CMS SCREEN
    val BUNDLE_KEY_CMS_SCREEN = "BUNDLE_KEY_CMS_SCREEN"
    /*SHARE URL*/
    val SHARE_DUMMY_URL = "www.google.com"
    val USER_NAME = "USER_NAME"
    val USER_INTEREST = "USER_INTEREST"
    /*Play Store Url*/
    val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id="
    val TEL = "tel:"

    val TRANSFORMER_EXTRA = "transformer_extra"

    /**
     * These Byte tags take 3 and 6 to 10, and none repeats the 0, 1, 2, 4 or 5 used above; unlike
     * those, they are val, not const.
     */
    val FROM_CELEBS_VIEW_ALL: Byte = 3
    val FROM_CELEBS_DETAIL: Byte = 6
    val FROM_BASESOCIALLOGIN_FRAGMENT: Byte = 7
    val FROM_SIGNUP_FRAGMENT: Byte = 8
    val FROM_CHECKFOR_SUBSCRIPTION_UTIL: Byte = 9
    val FROM_COMMENTS_FRAGMENT: Byte = 10

    /**
     * Eight floats read as four (x, y) pairs, the unit square's corners in the order (0,0), (0,1),
     * (1,0), (1,1); val fixes only the reference, so the elements can still be changed.
     */
    val TEXTURE_VERTICES = floatArrayOf(
        0.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 0.0f,
        1.0f, 1.0f
    )

    /**
     * Bytes per Float; for TEXTURE_VERTICES that gives 8 × 4 = 32 bytes.
     */
    val FLOAT_SIZE = 4
    val MIME_TYPE = "text/html"
    val ENCODING = "UTF-8"
}
