/*
 * Author details for an advertisement; only id, the constructor property, takes part in equals,
 * hashCode and toString.
 */
package com.pritator.model.home_post

import com.google.gson.annotations.SerializedName

data class Client(
    @SerializedName("id")
    var id: Int = 0,

    ) {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("avatar")
    var avatar: String = ""

    @SerializedName("avatar_url")
    var avatar_url: String = ""

    @SerializedName("thumb_avatar_url")
    var thumb_avatar_url: String = ""
}
