/*
 * Device registration body with device_platform and device_token keys, where the token sits
 * outside data-class equality.
 */
package com.pritator.model.registerDevice

import com.google.gson.annotations.SerializedName

data class RegisterDeviceReqModel(
    @SerializedName("device_platform")
    var device_platform: String = "",
) {
    @SerializedName("device_token")
    var device_token: String = ""
}
