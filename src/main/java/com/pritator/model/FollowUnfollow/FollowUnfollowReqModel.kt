package com.pritator.model.FollowUnfollow

import com.google.gson.annotations.SerializedName

data class FollowUnfollowReqModel(

    @SerializedName("following_id")
    var following_id: Int = 0
) {

    /**
     * Declared in the body, so status is excluded from equals, hashCode and copy.
     */
    @SerializedName("status")
    var status: Int = 0

    /**
     * The (following_id, status, null) form some callers use. The third value is not sent.
     */
    constructor(following_id: Int, status: Int, @Suppress("UNUSED_PARAMETER") unused: Any?) : this(following_id) {
        this.status = status
    }
}
