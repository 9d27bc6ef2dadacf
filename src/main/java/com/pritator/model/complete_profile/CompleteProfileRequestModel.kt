/*
 * Profile-completion request body; only name is passed to the constructor.
 */
package com.pritator.model.complete_profile

import com.google.gson.annotations.SerializedName

data class CompleteProfileRequestModel(
        @SerializedName("name")
        var name: String = ""
) {
    /**
     * Null fields are omitted by Gson's default serialization.
     */
    @SerializedName("interest")
    var interest: String? = null
    @SerializedName("avatar")
    var avatar: String? = null
    @SerializedName("mobile")
    var mobile: String? = null
}
