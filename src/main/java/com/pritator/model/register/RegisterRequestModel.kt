/*
 * Registration body serialized with keys email, password and name.
 */
package com.pritator.model.register

import com.google.gson.annotations.SerializedName

data class RegisterRequestModel(
    @SerializedName("email")
    var email: String = "",
) {
    /**
     * Declared outside the constructor, so equals and copy ignore it.
     */
    @SerializedName("password")
    var password: String = ""

    @SerializedName("name")
    var fullName: String = ""
}
