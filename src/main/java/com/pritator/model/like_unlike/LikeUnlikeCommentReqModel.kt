/*
 * Request body for liking a post comment; only post_id takes part in data-class equality and copy.
 */
package com.pritator.model.like_unlike

import com.google.gson.annotations.SerializedName

data class LikeUnlikeCommentReqModel(
    @SerializedName("post_id") var post_id: Int = 0,
) {
    @SerializedName("post_comment_id") var post_comment_id: Int = 0
    @SerializedName("like") var like: Int = 0
    @SerializedName("type") var type: String? = ""
}
