/*
 * One page of a paginated tag-user list as Gson reads it: data holds the users, while the counters
 * and URLs place this page within the whole list.
 */
package com.pritator.model.taglist

import com.google.gson.annotations.SerializedName

data class TagData(
    @SerializedName("current_page")
    var current_page: Int = 0
) {
    var from: Int = 0
    @SerializedName("last_page")
    var last_page: Int = 0
    var per_page: Int = 0
    var to: Int = 0
    @SerializedName("total")
    var total: Int = 0
    /**
     * Starts as an empty list, so a reply without a data key still yields a list.
     */
    @SerializedName("data")
    var data: List<TagUserData> = emptyList()
    var first_page_url: String = ""
    var last_page_url: String = ""
    var next_page_url: Any = Any()
    var path: String = ""
    var prev_page_url: Any = Any()
}
