/*
 * Gson maps an interest's id, title and description; only id counts in data-class equality.
 */
package com.pritator.model.userProfile

import com.google.gson.annotations.SerializedName

data class InterestModel(
    @SerializedName("id")
    var id:Int=0
) {

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""
}
