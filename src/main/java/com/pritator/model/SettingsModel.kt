/*
 * Gson maps JSON keys status, code and message; only status takes part in data-class equals,
 * hashCode and copy.
 */
package com.pritator.model

import com.google.gson.annotations.SerializedName

data class SettingsModel(


    @SerializedName("status")
    var status: Int = 0) {

    @SerializedName("code")
    var code: Int = 0

    @SerializedName("message")
    var message: String = ""
}
