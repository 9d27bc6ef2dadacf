/*
 * Post like request; like and type, set after construction, are excluded from equality.
 */
package com.pritator.model.like_unlike

import com.google.gson.annotations.SerializedName

data class LikeUnlikeReqModel(
    @SerializedName("post_id") var post_id: Int = 0,
) {
    @SerializedName("like") var like: Int = 0
    @SerializedName("type") var type: String? = ""
}
