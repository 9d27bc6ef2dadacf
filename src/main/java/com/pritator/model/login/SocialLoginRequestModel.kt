/*
 * JSON body for a login carrying facebook_id; email alone drives equality and copy, and the other
 * fields are set afterward.
 */
package com.pritator.model.login

import com.google.gson.annotations.SerializedName

data class SocialLoginRequestModel(
    @SerializedName("email")
    var email : String = ""
){
    @SerializedName("facebook_id")
    var facebook_id : String = ""
    @SerializedName("device_platform")
    var device_platform : String = ""
    @SerializedName("device_token")
    var device_token : String = ""
    /**
     * Unlike the other fields, name is nullable and may be null.
     */
    @SerializedName("name")
    var name : String ?= ""
}
