/*
 * Like result carrying the count; equality considers like_cnt alone.
 */
package com.pritator.model.like_unlike

import com.google.gson.annotations.SerializedName

data class LikeUnlikeData(
    @SerializedName("like_cnt") var like_cnt: Int = 0,
) {
    @SerializedName("like") var like: String = ""
}
