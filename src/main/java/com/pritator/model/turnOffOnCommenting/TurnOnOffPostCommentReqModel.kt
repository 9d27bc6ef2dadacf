/*
 * Gson request body that names a post by post_id and carries a comment_enable flag, which is set
 * after construction because it is not a constructor parameter.
 */
package com.pritator.model.turnOffOnCommenting

import com.google.gson.annotations.SerializedName

data class TurnOnOffPostCommentReqModel @JvmOverloads constructor(
    @SerializedName("post_id")
    var post_id : Int = 0
) {
    @SerializedName("comment_enable")
    var comment_enable: Int = 0
}
