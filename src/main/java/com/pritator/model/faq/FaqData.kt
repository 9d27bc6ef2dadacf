/*
 * Holds one FAQ entry mapped from JSON by Gson, plus list display state.
 */
package com.pritator.model.faq

import com.google.gson.annotations.SerializedName

data class FaqData(@SerializedName("id") var id: Int = 0) {

    @SerializedName("description")
    var description: String = ""
    @SerializedName("title")
    var title: String = ""

    var viewType: Int = 0
    /**
     * Starts collapsed.
     */
    var isExpanded: Boolean = false
}
