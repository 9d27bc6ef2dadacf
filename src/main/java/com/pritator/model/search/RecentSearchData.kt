/*
 * Recent search entry with user_id, search_id, viewType and a nested SearchUserData, where
 * equality compares only user_id.
 */
package com.pritator.model.search

import com.google.gson.annotations.SerializedName

data class RecentSearchData(
    @SerializedName("user_id")
    var user_id: Int = 0
) {

    @SerializedName("search_id")
    var search_id: Int = 0

    var viewType: Int = 0

    @SerializedName("user")
    var user: SearchUserData = SearchUserData()
}
