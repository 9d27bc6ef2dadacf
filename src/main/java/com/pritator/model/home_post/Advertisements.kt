/*
 * One page of advertisements: data holds the items, and the other fields give the page numbers,
 * counts and page links.
 */
package com.pritator.model.home_post

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Advertisements(
    @SerializedName("current_page")
    var current_page: Int = 0
) {

    @SerializedName("last_page")
    var last_page: Int = 0

    /**
     * These have no SerializedName, so Gson matches them by the property names themselves.
     */
    var from: Int = 0
    var to: Int = 0
    var per_page: Int = 0
    var total: Int = 0

    @SerializedName("data")
    var data: ArrayList<AdvertiseNewModel> = ArrayList()

    var first_page_url: String = ""
    var last_page_url: String = ""

    var next_page_url: Any = Any()
    var path: String = ""
    var prev_page_url: Any = Any()
}
