/*
 * Holds the same six notification toggles as strings rather than the integers in the other Data
 * class. Gson maps each one through @SerializedName to a JSON key of the same name.
 */
package com.pritator.model.notification_update

import com.google.gson.annotations.SerializedName

/**
 * Only push_enable can be set in the constructor, while the other five are mutable body properties
 * set after construction. Every field defaults to an empty string.
 */
data class NotificationRequestModel (
        @SerializedName("push_enable")
        var push_enable: String = ""
){
        // Only push_enable takes part in equals, hashCode, toString and copy
        @SerializedName("new_post_following_celebrity_push_enable")
        var new_post_following_celebrity_push_enable: String = ""
        @SerializedName("reply_comment_push_enable")
        var reply_comment_push_enable: String = ""
        @SerializedName("like_push_enable")
        var like_push_enable: String = ""
        @SerializedName("comment_push_enable")
        var comment_push_enable: String = ""

        @SerializedName("all_post_comment_push_enable")
        var all_post_comment_push_enable: String = ""
}
