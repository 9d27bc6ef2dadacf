/*
 * Describes a followed user for Gson; only id is a constructor parameter and the body fields
 * default.
 */
package com.pritator.model.following_follower_list

import com.google.gson.annotations.SerializedName

data class Following(@SerializedName("id") var id: Int) {

    /**
     * Declared var, so it can change after parsing.
     */
    @SerializedName("is_following")
    var is_following: Boolean = false

    @SerializedName("interest")
    val interest: List<Interest> = emptyList()

    @SerializedName("name")
    val name: String = ""
    @SerializedName("thumb_avatar")
    var thumb_avatar: String = ""
}
