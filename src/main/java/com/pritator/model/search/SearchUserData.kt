/*
 * Holds one user from a search result, filled by Gson from JSON; only id decides equality and
 * hashCode.
 */
package com.pritator.model.search

import com.pritator.model.interest_list.InterestData
import com.google.gson.annotations.SerializedName

data class SearchUserData(
    @SerializedName("id") var id: Int = 0,
) {
    /**
     * Not a constructor property, so copy() resets it to 0.
     */
    var viewType = 0
    @SerializedName("avatar") var avatar: Any = Any()
    @SerializedName("avatar_url") var avatar_url = ""
    @SerializedName("thumb_avatar_url") var thumb_avatar_url = ""
    @SerializedName("name") var name = ""
    @SerializedName("interests") var interests: List<InterestData> = emptyList()
}
