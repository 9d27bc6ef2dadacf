/*
 * Interest entry filled by Gson from JSON; data-class equality, hashing and copy use only id and
 * ignore the body properties.
 */
package com.pritator.model.interest_list

import com.pritator.model.search.Pivot
import com.google.gson.annotations.SerializedName

data class InterestData(
    @SerializedName("id") val id: Int
) {
    @SerializedName("description") val description: String = ""
    @SerializedName("title") var title: String = ""
    @SerializedName("image") val image: String = ""
    /**
     * Private setters leave these counts settable by Gson reflection, not by app code.
     */
    @SerializedName("post_count") var post_count: Int = 0
        private set
    @SerializedName("member_count") var member_count: Int = 0
        private set
    @SerializedName("follower_count") var follower_count: Int = 0
        private set
    var isSelected: Boolean = false
    @SerializedName("pivot") var pivot: Pivot = Pivot()
}
