/*
 * Holds one notification as Gson maps it from JSON, each annotated field bound to the key named in
 * its annotation.
 */
package com.pritator.model.notifications

import com.google.gson.annotations.SerializedName

/**
 * Only id is a constructor property, so equals, hashCode and copy of this data class compare id
 * alone.
 */
data class Notification(


    @SerializedName("id")
    var id: String = ""

) {

    @SerializedName("created_at")
    var created_at: String = ""

    @SerializedName("message")
    var message: String = ""

    @SerializedName("post_id")
    var post_id: Int = 0

    @SerializedName("is_read")
    var is_read: Int = 0

    @SerializedName("post_img_url")
    var post_img_url: String = ""

    @SerializedName("post_type")
    var post_type: String = ""

    @SerializedName("type")
    var notification_type: String = ""

    @SerializedName("read_at")
    var read_at: String = ""

    @SerializedName("user_id")
    var user_id: Int = 0

    @SerializedName("user_name")
    var user_name: String = ""

    @SerializedName("user_thumb_img")
    var user_thumb_img: String = ""

    @SerializedName("user_type")
    var user_type: String = ""


    /**
     * Neither field carries an annotation, and nothing here derives isRead from is_read.
     */
    var viewType: Int = 0

    var isRead: Boolean = false

}
