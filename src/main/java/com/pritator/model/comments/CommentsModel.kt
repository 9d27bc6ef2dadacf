/*
 * Holds one comment parsed by Gson, with its author nested as User, its tags as TagModel and its
 * replies as ReplyModel. Only id is in the primary constructor, so data-class equality, hashing
 * and copy consider id alone.
 */
package com.pritator.model.comments

import com.google.gson.annotations.SerializedName

data class CommentsModel(
    @SerializedName("id") var id: Int = 0,)
{
    var created_at: String = ""
    @SerializedName("comment") var comment: String = ""
    var updated_at: String = ""
    var post_id: Int = 0
    var isExpanded: Boolean = false
    var parent_id: Int = 0
    var user_id: Int = 0
    var viewType: Int = 0
    @SerializedName("reply_count") var reply_count: Int = 0
    @SerializedName("reply_cnt") var reply_cnt: Int = 0
    @SerializedName("is_like") var is_like: Boolean = false
    @SerializedName("total_comment_likes") var total_comment_likes: Int = 0
    var tags: String = ""
    @SerializedName("tag") var commentTags: List<TagModel> = emptyList()
    @SerializedName("user") var user: User = User()
    @SerializedName("replies") var replies: ArrayList<ReplyModel> = arrayListOf()
    @SerializedName("created_date") var created_date: String = ""
    @SerializedName("user_name") var user_name: String = ""
    @SerializedName("user_thumb_avatar") var user_thumb_avatar: String = ""
}
