/*
 * One home-feed advertisement, with Gson mapping each JSON key to the property of the same name.
 * Only id is in the constructor, so the generated equals, hashCode, copy and toString use id
 * alone: two ads with equal ids compare equal whatever their other fields. Every constructor
 * parameter has a default, so Kotlin emits a no-argument constructor and keys missing from the
 * JSON keep the defaults below.
 */
package com.pritator.model.home_post

import com.google.gson.annotations.SerializedName

data class AdvertiseNewModel(
    @SerializedName("id")
    var id: Int = 0
) {

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("height")
    var height: Int = 0

    @SerializedName("total_comments")
    var total_comments: Int = 0

    @SerializedName("is_like")
    var is_like: Boolean = false

    @SerializedName("comment_enable")
    var comment_enable: Int = 0

    @SerializedName("total_likes")
    var total_likes: Int = 0

    @SerializedName("client_id")
    var client_id: Int = 0

    /**
     * If the JSON has no client object, this stays an empty Client with id 0.
     */
    @SerializedName("client")
    var client: Client = Client()

    @SerializedName("created_at")
    var created_at: String = ""

    @SerializedName("created_date")
    var created_date: String = ""

    @SerializedName("file_name")
    var file_name: String = ""

    @SerializedName("img_url")
    var img_url: String = ""

    @SerializedName("post_type")
    var post_type: String = ""

    @SerializedName("thumb_img_url")
    var thumb_img_url: String = ""

    @SerializedName("video_prev_img_url")
    var video_prev_img_url: String = ""

    @SerializedName("video_preview_img")
    var video_preview_img: String = ""

    @SerializedName("description")
    var description: String = ""
}
