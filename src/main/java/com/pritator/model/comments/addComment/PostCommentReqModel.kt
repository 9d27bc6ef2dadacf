/*
 * Comment-posting request body; only post_id is a constructor parameter.
 */
package com.pritator.model.comments.addComment

import com.google.gson.annotations.SerializedName

data class PostCommentReqModel(
        @SerializedName("post_id") var post_id: Int = 0
) {
    /**
     * Body properties are excluded from data-class equals, hashCode and copy.
     */
    @SerializedName("parent_id")
    var parent_id: Int = 0

    @SerializedName("tags")
    var tags: String? = null

    @SerializedName("comment")
    var comment: String = ""

    @SerializedName("type")
    var type: String? = ""
}
