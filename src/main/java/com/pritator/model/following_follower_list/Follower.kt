/*
 * Describes a follower user; interest may be null and is_following defaults to false.
 */
package com.pritator.model.following_follower_list

data class Follower(
    val id: Int,
    val interest: List<Interest>?,
    val name: String,
    val user_type: String,
    val thumb_avatar: String,
    var is_following: Boolean = false
)
