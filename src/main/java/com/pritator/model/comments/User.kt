/*
 * Holds a user account parsed by Gson from nested user objects; only id drives data-class equality
 * and hashing.
 */
package com.pritator.model.comments

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id") var id: Int = 0)
{
    /**
     * The JSON key name lands in user_name, and thumb_avatar_url further down lands in
     * user_thumb_avatar.
     */
    @SerializedName("name") var user_name: String = ""
    var known_name: String = ""
    var email: String = ""
    var email_verified_at: String = ""
    var status: String = ""
    var created_at: String = ""
    var updated_at: String = ""
    var user_type: String = ""
    var token: String = ""
    /**
     * Typed Any, so Gson stores whatever JSON value arrives here without a fixed shape.
     */
    var identity_proof: Any = Any()
    var facebook_id: Any = Any()
    var is_profile_completed: Int = 0
    var is_forgot_password: Int = 0
    var dial_code: String = ""
    var mobile: String = ""
    var avatar: Any = Any()
    var avatar_url: String = ""
    var description: String = ""
    var push_enable: Int = 0
    var comment_push_enable: Int = 0
    var like_push_enable: Int = 0
    var new_post_following_celebrity_push_enable: Int = 0
    var reply_comment_push_enable: Int = 0
    var all_post_comment_push_disable: Int = 0
    @SerializedName("thumb_avatar_url") var user_thumb_avatar: String = ""
}
