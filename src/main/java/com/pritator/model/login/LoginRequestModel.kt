/*
 * JSON body for an email login; email is the constructor property, and password and device fields
 * are set after construction.
 */
package com.pritator.model.login

import com.google.gson.annotations.SerializedName

data class LoginRequestModel(
    @SerializedName("email")
    var email : String = ""
){
    @SerializedName("password")
    var password : String = ""
    @SerializedName("device_platform")
    var device_platform : String = ""
    @SerializedName("device_token")
    var device_token : String = ""
}
