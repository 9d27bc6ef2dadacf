/*
 * Gson-mapped account record returned by login: id is the only constructor property, and every
 * other field is a mutable body property filled from its JSON key.
 */
package com.pritator.model.login

import com.pritator.model.interest_list.InterestData
import com.google.gson.annotations.SerializedName

/**
 * Since only id is in the primary constructor, equals, hashCode, toString and copy use id alone,
 * so two records with id 5 but different tokens compare equal.
 */
data class LoginData(
    @SerializedName("id")
    var id : Int=0
){
    @SerializedName("avatar")
    var avatar : String=""
    @SerializedName("dial_code")
    var dial_code : String=""
    @SerializedName("email")
    var email : String=""
    /**
     * Holds nested InterestData objects parsed from the JSON array; when the key is absent the
     * list stays empty.
     */
    @SerializedName("interests")
    var interests : List<InterestData> = emptyList()
    @SerializedName("is_forgot_password")
    var is_forgot_password : Boolean=false
    @SerializedName("is_post_added")
    var is_post_added : Boolean=false
    @SerializedName("is_profile_completed")
    var is_profile_completed : Boolean=false
    @SerializedName("is_subscribe")
    var is_subscribe : Boolean=false
    @SerializedName("mobile")
    var mobile : String=""
    @SerializedName("name")
    var name : String=""
    @SerializedName("status")
    var status : String=""
    @SerializedName("thumb_avatar")
    var thumb_avatar : String=""
    @SerializedName("token")
    var token : String=""
    @SerializedName("user_type")
    var user_type : String=""
    @SerializedName("following_count")
    var following_count : Int=0
    @SerializedName("facebook_id")
    var facebook_id : String=""
}
