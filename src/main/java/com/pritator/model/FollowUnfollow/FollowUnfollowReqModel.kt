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
}
