/*
 * Gson request body for a password change; Gson writes each property under the name given in its
 * annotation.
 */
package com.pritator.model.change_password

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequestModel(
    @SerializedName("current_password")
    var current_password:String="",
) {
    /**
     * Declared in the class body, so the data-class equals, hashCode, toString and copy use only
     * current_password.
     */
    @SerializedName("new_password")
    var new_password:String=""
    @SerializedName("confirm_password")
    var confirm_password:String=""
}
