/*
 * Holds one page of user search results as Gson reads it from JSON, with paging counters and URLs
 * beside the list of users.
 */
package com.pritator.model.search

import com.google.gson.annotations.SerializedName

/**
 * Only current_page takes part in equals and hashCode.
 */
data class Users(
    @SerializedName("current_page") var current_page: Int = 0,
) {
    var from = 0
    @SerializedName("last_page") var last_page = 0
    var per_page = 0
    var to = 0
    @SerializedName("total") var total = 0
    /**
     * The Kotlin name differs from its JSON key, which is data.
     */
    @SerializedName("data") var searchUserData: List<SearchUserData> = emptyList()
    var first_page_url = ""
    var last_page_url = ""
    var next_page_url: Any = Any()
    var path = ""
    var prev_page_url: Any = Any()
}
