/*
 * Holds one reply in the same shape as a comment, but maps the JSON keys id and comment onto
 * replyId and replyComment. Equality and hashing use replyId alone, because it is the only
 * primary-constructor property.
 */
package com.pritator.model.comments

import com.google.gson.annotations.SerializedName

data class ReplyModel(
    @SerializedName("id") var replyId: Int = 0,)
{
    var created_at: String = ""
    @SerializedName("comment") var replyComment: String = ""
    var updated_at: String = ""
    var post_id: Int = 0
    var parent_id: Int = 0
    var user_id: Int = 0
    @SerializedName("is_like") var is_like: Boolean = false
    @SerializedName("total_comment_likes") var total_comment_likes: Int = 0
    var tags: String = ""
    @SerializedName("tag") var replyTags: List<TagModel> = emptyList()
    @SerializedName("user") var user: User = User()
    var replies: List<Any> = emptyList()
    @SerializedName("created_date") var created_date: String = ""
}
