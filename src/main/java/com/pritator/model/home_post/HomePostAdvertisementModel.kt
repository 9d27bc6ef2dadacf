/*
 * One feed row carrying a post or an advertisement, flagged by is_advertisement and tagged with
 * viewType.
 */
package com.pritator.model.home_post

data class HomePostAdvertisementModel(
    var is_advertisement: Boolean = false,
    var postData: PostModel ? = null,
    var advertiseData: AdvertiseNewModel ? = null,
    var viewType: Int = 0
)
