/*
 * Holds one post that Gson parses from JSON. Each field takes the key named in its
 * @SerializedName, and nested User and Client objects hold the related details. @JvmOverloads
 * gives a no-argument constructor, so keys missing from the JSON keep the defaults shown.
 */
package com.pritator.model.home_post

import com.google.gson.annotations.SerializedName

/**
 * Only id is a constructor property, so the generated equals, hashCode, toString and copy use id
 * alone: two posts with the same id compare equal.
 */
data class PostModel @JvmOverloads constructor(
    @SerializedName("id")
    var  id: Int=0){
    @SerializedName("client_id")
    var client_id:Int=0
    @SerializedName("created_at")
    var created_at:String=""
    @SerializedName("created_date")
    var created_date:String=""
    @SerializedName("file_name")
    var file_name:String=""
    @SerializedName("height")
    var height:Int=0
    @SerializedName("img_url")
    var img_url:String=""
    @SerializedName("post_type")
    var post_type:String=""
    @SerializedName("thumb_img_url")
    var thumb_img_url:String=""
    @SerializedName("total_comments")
    var total_comments:Int=0
    @SerializedName("total_likes")
    var total_likes:Int=0
    @SerializedName("user")
    var user:User=User()
    @SerializedName("user_id")
    var user_id:Int=0
    @SerializedName("video_prev_img_url")
    var video_prev_img_url:String=""
    @SerializedName("video_preview_img")
    var video_preview_img:String=""
    @SerializedName("width")
    var width:Int=0
    @SerializedName("comment_enable")
    var comment_enable:Int=0
    @SerializedName("is_like")
    var is_like:Boolean=false
    @SerializedName("description")
    var description:String=""
    /**
     * viewType has no annotation, so Gson matches it only by its own name "viewType" and otherwise
     * leaves it at 0.
     */
    var viewType:Int=0
    @SerializedName("client")
    var client:Client=Client()
}
