/*
 * Holds one celeb entry with interests, avatars, view type and follow flag, every field defaulted.
 */
package com.pritator.model.celebs

data class CelebList(
    var id: Int = 0,
    var interests: List<Interest> = listOf(),
    var name: String = "",
    var thumb_avatar: String = "",
    var avatar: String = "",
    var viewType: Int = 0,
    var is_follow: Boolean = false,

    )
